package com.pridedor.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pridedor.TempoServiceFactory;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.ofbiz.core.entity.GenericValue;

/**
 * Reads the accounts from the billing XML kept by the PropertyService:
 * {@code <accounts><account key="ACME" name="Acme Ltd" open="true" projects="TST,OPS"/></accounts>}.
 * An account without an open attribute is open.
 */
public class AccountImportManager {

    private static final Logger log = Logger.getLogger(AccountImportManager.class);

    private final TempoServiceFactory factory;

    // The last XML read and its accounts, so rows of one search don't parse the same text again.
    private String parsedXml;
    private Map<String, AccountModel> parsedAccounts;

    public AccountImportManager(TempoServiceFactory factory) {
        this.factory = factory;
    }

    /**
     * The accounts keyed by account key, in the order of the XML; empty when none are stored.
     */
    public synchronized Map<String, AccountModel> getAccountMap() {
        Map<String, AccountModel> accounts = Maps.newLinkedHashMap();
        GenericValue billingXml = factory.getPropertyService().getBillingXMLFile();
        String xml = billingXml == null ? null : billingXml.getString("value");
        if (StringUtils.isBlank(xml)) {
            return accounts;
        }
        if (xml.equals(parsedXml)) {
            return parsedAccounts;
        }
        parsedXml = xml;
        parsedAccounts = accounts;
        try {
            Document document = new SAXBuilder(false).build(new StringReader(xml));
            for (Object child : document.getRootElement().getChildren("account")) {
                Element element = (Element) child;
                String key = element.getAttributeValue("key");
                boolean open = !"false".equalsIgnoreCase(element.getAttributeValue("open"));
                List<String> projectKeys = Lists.newArrayList(StringUtils.split(StringUtils.defaultString(element.getAttributeValue("projects")), ", "));
                accounts.put(key, new AccountModel(key, element.getAttributeValue("name"), open, projectKeys));
            }
        } catch (Exception e) {
            log.error("Could not read the account XML: " + e.getMessage(), e);
        }
        return accounts;
    }

    /**
     * True when the account exists and lists the project; an unknown or null account is in no
     * project.
     */
    public boolean isAccountInProject(String accountKey, String projectKey) {
        AccountModel account = getAccountMap().get(accountKey);
        return account != null && account.isInProject(projectKey);
    }
}
