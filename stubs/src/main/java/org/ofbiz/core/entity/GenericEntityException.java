// Stand-in for the issue tracker host: a failure of the entity store.
package org.ofbiz.core.entity;

public class GenericEntityException extends Exception {
}
