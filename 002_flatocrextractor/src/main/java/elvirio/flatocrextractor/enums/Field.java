/*
 * Keys of the scan result; the result JSON carries ADDRESS and CREDENTIAL_IMAGE_PATH.
 */
package elvirio.flatocrextractor.enums;

/**
 * The fields of the scan's result; their names are its JSON keys.
 */
public enum Field {
    ADDRESS, CREDENTIAL_IMAGE_PATH
}
