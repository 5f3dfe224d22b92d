package com.brilenix.app;

/**
 * The channels widget; all behaviour comes from BrilenixWidget, which tells it apart by class.
 */
public final class BrilenixGuildWidget extends BrilenixWidget {}
