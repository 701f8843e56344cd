package com.cydalia.foxcore.base;

/**
 * Description of a connection modifier.
 */
public class FoxModifierDesc {
}
