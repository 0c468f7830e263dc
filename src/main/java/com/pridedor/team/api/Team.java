package com.pridedor.team.api;

/**
 * A team of the "TempoTeam" rows: its id, name and the user key of its lead.
 */
public class Team {

    private final Long id;
    private final String name;
    private final String leadKey;

    public Team(Long id, String name, String leadKey) {
        this.id = id;
        this.name = name;
        this.leadKey = leadKey;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLeadKey() {
        return leadKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Team && id.equals(((Team) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
