package com.melsaro.javashared.testagent;

/**
 * The class whose bytes the privileged actions inject.
 */
public class BootInjected
{
}
