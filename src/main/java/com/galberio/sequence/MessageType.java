/*
 * Message kinds drawn between life lines; a LifeLineSymbol accepts at most one create and one
 * destroy.
 */
package com.galberio.sequence;

public enum MessageType {
    message,
    create,
    destroy,
    /**
     * LifeLineSymbol refuses this type as the target of a newly drawn message.
     */
    returns
}
