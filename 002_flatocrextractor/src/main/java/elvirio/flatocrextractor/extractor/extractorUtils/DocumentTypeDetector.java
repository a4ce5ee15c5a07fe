/*
 * Classifies recognized text by searching each text block for issuer names, tax identifiers and
 * headings. Each match is reported through its own DocumentTypeDetectorListener; the inherited
 * register and remove listener methods throw instead. process walks every block of a frame and
 * asks getDocumentType about each one. getDocumentType tests the pattern groups in a fixed order,
 * so earlier groups win. stopExtraction only passes a stop notice on to the registered listener.
 */
package elvirio.flatocrextractor.extractor.extractorUtils;

import elvirio.flatocrextractor.enums.DocumentType;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import java.util.List;

public class DocumentTypeDetector extends Extractor<FirebaseVisionText, String> {
    /**
     * Every entry is matched with case-sensitive String.contains. The third entry is a single
     * string, so a block must contain that whole comma-separated text for it to match.
     */
    private static final String[] CFE_PATTERNS = {
            "CFE",
            "cfe",
            "comision federal de electricidad, comisi\u00f3 federal de electricidad, CFE370814-QI0"
    };

    private static final String[] DHC_PATTERNS = {
            "DHC900607 TZ3",
            "Desarrollos Hidraulicos de Cancun",
            "Desarrollos Hidr\u00e1ulicos de Cancun",
            "Desarrollos Hidraulicos",
            "Desarrollos Hidraulicos",
            "DHC",
            "DH",
            "DESARROLLOS HIDRAULICOS"
    };

    private static final String[] TELMEX_PATTERNS = {
            "TELEFONOS DE MEXICO",
            "TME840315KT6",
            "TELMEX"
    };

    private static final String[] GAS_PATTERNS = {
            "Compa\u00f1\u00eda Mexicana de Gas",
            "MEXICANA DE GAS",
            "ENGIE"
    };

    /**
     * The first entry contains a line break, so it matches only where the block text keeps the two
     * phrases split across that break.
     */
    private static final String[] WATERPROOF_PATTERNS = {
            "DERECHOS POR EL\nSUMINISTRO DE AGUA",
            "Sistema Municipal de Agua Potable y Alcantarillado",
            "Nombre y Domicilio:",
            "DIRECCION F\u00cdSICA",
            "AGUA",
    };

    private static final String[] CREDENTIAL_PATTERNS = {
            "INSTITUTO NACIONAL ELECTORAL",
            "CREDENCIAL PARA VOTAR",
            "INE"
    };

    private DocumentType mDocumentType;
    private DocumentTypeDetectorListener mDocumentTypeDetectorListener;

    @Override
    public void process(FirebaseVisionText inputData) {
        List<FirebaseVisionText.TextBlock> textBlockList = inputData.getTextBlocks();

        for (FirebaseVisionText.TextBlock textBlock : textBlockList) {
            // A block that matches nothing sets mDocumentType back to null. The listener can be
            // called several times for one frame, once per matching block, possibly with different
            // types.
            mDocumentType = getDocumentType(textBlock.getText());
            if (mDocumentType != null && mDocumentTypeDetectorListener != null) {
                mDocumentTypeDetectorListener.onDocumentTypeDetected(mDocumentType);
            }
        }
    }

    @Override
    public void registerExtractionListener(ExtractionListener<String> extractionListener) {
        throw new UnsupportedOperationException("Not allow to add ExtractionListener.");
    }

    @Override
    public void removeExtractionListener() {
        throw new UnsupportedOperationException("Not allow call this method.");
    }

    public void registerDocumentTypeDetectorListener(DocumentTypeDetectorListener documentTypeDetectorListener) {
        this.mDocumentTypeDetectorListener = documentTypeDetectorListener;
    }

    public void unregisterDocumentTypeDetectorListener() {
        this.mDocumentTypeDetectorListener = null;
    }

    /**
     * Groups are tried in the order CFE, DHC, TELMEX, GAS, WATERPROOF, CREDENTIAL, and the first
     * hit wins. Example: a block reading "CFE CREDENCIAL PARA VOTAR" returns CFE because the CFE
     * loop runs first. A block with only "CREDENCIAL PARA VOTAR" passes every earlier group and
     * returns CREDENTIAL. Short entries such as "DH" or "INE" also match inside longer words.
     */
    private DocumentType getDocumentType(String blockText) {
        for(String cfePattern: CFE_PATTERNS) {
            if (blockText.contains(cfePattern)) {
                return DocumentType.CFE;
            }
        }

        for(String dhcPattern: DHC_PATTERNS){
            if(blockText.contains(dhcPattern)){
                return DocumentType.DHC;
            }
        }

        for(String telmexPattern: TELMEX_PATTERNS){
            if(blockText.contains(telmexPattern)){
                return DocumentType.TELMEX;
            }
        }

        for(String gasPattern: GAS_PATTERNS){
            if(blockText.contains(gasPattern)){
                return DocumentType.GAS;
            }
        }

        for(String waterProofPattern: WATERPROOF_PATTERNS){
            if(blockText.contains(waterProofPattern)){
                return DocumentType.WATERPROOF;
            }
        }

        for(String inePattern: CREDENTIAL_PATTERNS){
            if(blockText.contains(inePattern)){
                return DocumentType.CREDENTIAL;
            }
        }

        return null;
    }

    @Override
    public void stopExtraction() {
        if (mDocumentTypeDetectorListener != null) {
            mDocumentTypeDetectorListener.onDocumentTypeDetectionStop();
        }
    }

    public interface DocumentTypeDetectorListener {
        void onDocumentTypeDetected(DocumentType documentType);
        /**
         * This is empty by default, so listeners that ignore the stop notice need not implement
         * it.
         */
        default void onDocumentTypeDetectionStop() {

        }
    }
}
