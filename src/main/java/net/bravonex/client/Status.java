/*
 * The stages a Response reports. Each stage selects the fields that toString writes.
 */
package net.bravonex.client;

public enum Status {
    DOWNLOADING,
    CONVERTING,
    COMPLETED,
    ERROR
}
