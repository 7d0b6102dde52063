package com.calbetra.agileplugin.component;

/**
 * An event that ComponentEventHandler hands to every registered handler.
 */
public class ComponentEvent {
}
