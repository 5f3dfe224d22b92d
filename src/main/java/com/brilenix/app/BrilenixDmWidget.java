package com.brilenix.app;

/**
 * Adds no members; all behaviour comes from BrilenixWidget.
 */
public final class BrilenixDmWidget extends BrilenixWidget {}
