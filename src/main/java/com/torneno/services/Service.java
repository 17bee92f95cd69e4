package com.torneno.services;

/**
 * Marker interface for services.
 *
 * This interface can be extended to add properties or marker methods that
 * more accurately reflect the type or capabilities of the underlying service
 * object being used.
 */
public interface Service { }
