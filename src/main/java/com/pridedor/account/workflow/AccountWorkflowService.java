/*
 * Records, for each period, whether each account is approved. It reads that period's status XML
 * from the PropertyService, changes it in memory and saves the whole document back. getStatus and
 * setStatus both start from readStatuses. readStatuses yields an empty accounts document when
 * nothing is stored, when the text is blank or when it cannot be parsed, so a read never fails and
 * a first write starts a fresh document. approve and revoke differ only in the status they write.
 */
package com.pridedor.account.workflow;

import com.pridedor.TempoServiceFactory;

import is.origo.jira.service.XMLUtil;

import java.io.StringReader;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * The approval state of each account per period, kept as
 * {@code <accounts><account key="ACME" status="approved"/></accounts>} in the account status XML
 * of that period. An account that is not listed is in review.
 */
public class AccountWorkflowService {

    private static final Logger log = Logger.getLogger(AccountWorkflowService.class);

    private final TempoServiceFactory factory;

    public AccountWorkflowService(TempoServiceFactory factory) {
        this.factory = factory;
    }

    /**
     * The ordinal of the account's WorkflowStatus in the period.
     */
    public int getWorkflowStatus(String accountKey, String periodNumber) {
        // review maps to 0 and approved to 1 by the enum's declaration order, so reordering
        // WorkflowStatus changes these numbers.
        return getStatus(accountKey, periodNumber).ordinal();
    }

    public WorkflowStatus getStatus(String accountKey, String period) {
        Element account = findAccount(readStatuses(period), accountKey);
        // Any status text other than exactly "approved" counts as review, including a missing
        // attribute or a different letter case.
        if (account != null && WorkflowStatus.approved.name().equals(account.getAttributeValue("status"))) {
            return WorkflowStatus.approved;
        }
        return WorkflowStatus.review;
    }

    public void approve(String billingKey, String period) throws GenericEntityException {
        setStatus(billingKey, period, WorkflowStatus.approved);
    }

    public void revoke(String billingKey, String period) throws GenericEntityException {
        setStatus(billingKey, period, WorkflowStatus.review);
    }

    private void setStatus(String accountKey, String period, WorkflowStatus status) throws GenericEntityException {
        Document statuses = readStatuses(period);
        Element account = findAccount(statuses, accountKey);
        // An account first approved or revoked in a period gets a new element. Later calls update
        // that element, because findAccount returns the first match.
        if (account == null) {
            account = new Element("account").setAttribute("key", accountKey);
            statuses.getRootElement().addContent(account);
        }
        account.setAttribute("status", status.name());
        // The whole root element is serialised and saved, replacing the period's previous XML.
        factory.getPropertyService().saveAccountStatusXMLFile(period, XMLUtil.elementToString(statuses.getRootElement()));
    }

    private Document readStatuses(String period) {
        GenericValue statusXml = factory.getPropertyService().getAccountStatusXMLFile(period);
        String xml = statusXml == null ? null : statusXml.getString("value");
        if (StringUtils.isNotBlank(xml)) {
            try {
                return new SAXBuilder(false).build(new StringReader(xml));
            } catch (Exception e) {
                log.error("Could not read the account status XML of period " + period + ": " + e.getMessage(), e);
            }
        }
        // When the stored text cannot be parsed, an empty document is used instead; a following
        // setStatus then saves over that text with only the account it changed.
        return new Document(new Element("accounts"));
    }

    private Element findAccount(Document statuses, String accountKey) {
        for (Object child : statuses.getRootElement().getChildren("account")) {
            Element account = (Element) child;
            // StringUtils.equals treats two nulls as equal, so a null key matches an account
            // element that has no key attribute.
            if (StringUtils.equals(accountKey, account.getAttributeValue("key"))) {
                return account;
            }
        }
        return null;
    }
}
