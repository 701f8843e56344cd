/*
 * Declares a message service type with no methods.
 */
package com.cydalia.foxcore.services;

public interface IFoxMessageService {

}
