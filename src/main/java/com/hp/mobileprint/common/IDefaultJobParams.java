package com.hp.mobileprint.common;

/**
 * A printer's default job parameters (wPrintJobParams for local printers).
 */
public interface IDefaultJobParams {
}
