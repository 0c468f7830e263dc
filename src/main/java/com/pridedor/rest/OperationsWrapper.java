/*
 * JAXB data object that serializes through field access to an operations element. The element
 * carries the user name, display name, title, token and a list of Operation entries.
 */
package com.pridedor.rest;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The actions offered on a user's timesheet, with the user, a title and the XSRF token the
 * action links need.
 */
@XmlRootElement(name = "operations")
@XmlAccessorType(XmlAccessType.FIELD)
public class OperationsWrapper {

    @XmlElement
    private String username;

    @XmlElement
    private String displayName;

    @XmlElement
    private String title;

    @XmlElement
    private String token;

    /**
     * Starts as an empty list, so a wrapper made by the no-argument constructor, as JAXB does,
     * serializes with no null list.
     */
    @XmlElement
    private List<Operation> operations = Lists.newArrayList();

    public OperationsWrapper() {
    }

    public OperationsWrapper(String username, String displayName, String title, String token, List<Operation> operations) {
        this.username = username;
        this.displayName = displayName;
        this.title = title;
        this.token = token;
        // Keeps the caller's list itself, so later changes to it appear in the output, and a null
        // argument replaces the empty default.
        this.operations = operations;
    }
}
