/*
 * Document kinds the detector reports; the scanner's view model acts only on GAS and CREDENTIAL.
 */
package elvirio.flatocrextractor.enums;

/**
 * The documents that DocumentTypeDetector tells apart.
 */
public enum DocumentType {
    CFE, DHC, TELMEX, GAS, WATERPROOF, CREDENTIAL
}
