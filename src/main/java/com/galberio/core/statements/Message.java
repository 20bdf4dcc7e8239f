package com.galberio.core.statements;

/**
 * Message has method call with parameters. Method is
 * called on local object. Typically associated with
 * UML Message symbol or <<create>>
 */
public interface Message {

   /**
    * Return message (=call) name. When call is the normal method call,
    * the message name is method name. When call is create object,
    * the message name will be stereotype "<<create>>".
    * @return message name
    */
   public String getMessageName();
}
