package com.pridedor.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One action link offered on a timesheet: its label, URL, title and the style class that tells
 * the page how to open it (e.g. "tempoaction-open-dialog-form").
 */
@XmlRootElement(name = "operation")
@XmlAccessorType(XmlAccessType.FIELD)
public class Operation {

    @XmlElement
    private String label;

    @XmlElement
    private String url;

    @XmlElement
    private String title;

    @XmlElement
    private String styleClass;

    public Operation() {
    }

    public Operation(String label, String url, String title, String styleClass) {
        this.label = label;
        this.url = url;
        this.title = title;
        this.styleClass = styleClass;
    }
}
