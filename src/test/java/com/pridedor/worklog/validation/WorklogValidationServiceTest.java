package com.pridedor.worklog.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WorklogValidationServiceTest {

    private static String parse(String entry) {
        TimeEntryValidationResult result = new WorklogValidationService(null).validateTimeEntry(entry, null);
        return result.getType() + " " + result.getSeconds();
    }

    @Test
    void timeEntriesParseToSeconds() {
        assertEquals("VALID_TIME 5400", parse("1h 30m"));
        assertEquals("VALID_TIME 5400", parse("1.5"));
        assertEquals("VALID_TIME 5400", parse(" 1,5 "));
        assertEquals("VALID_TIME 2700", parse("45m"));
        assertEquals("VALID_TIME 176400", parse("1w 1d 1h"));
        assertEquals("VALID_TIME -3600", parse("-1h"));
        assertEquals("EMPTY_TIME -2", parse(" "));
        assertEquals("NOT_A_NUMBER 0", parse("1x"));
        assertEquals("NOT_A_NUMBER 0", parse("h"));
    }
}
