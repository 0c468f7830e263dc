// Stand-in for the issue tracker host: creates entity rows.
package com.atlassian.core.ofbiz.util;

import com.atlassian.jira.ComponentAccessor;
import com.atlassian.jira.ofbiz.OfBizDelegator;

import java.util.Map;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

public class EntityUtils {

    /**
     * Creates a row of the entity from the fields, with a generated "id" unless one is given.
     */
    public static GenericValue createValue(String entityName, Map fields) throws GenericEntityException {
        return ComponentAccessor.getOSGiComponentInstanceOfType(OfBizDelegator.class).createValue(entityName, fields);
    }
}
