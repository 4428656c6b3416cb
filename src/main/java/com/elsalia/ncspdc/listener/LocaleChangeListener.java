/*
 * Callback through which a locale change is saved.
 */
package com.elsalia.ncspdc.listener;

public interface LocaleChangeListener {
    void saveChange();
}
