/*
 * Exercises DocumentTypeDetector and GasExtractor on recognized text under Robolectric. read feeds
 * a string's UTF-8 bytes to the recognizer with null metadata and idles the main looper so the
 * task completes. The strings are written with blank lines between text blocks and newlines
 * between lines. The tests assert which document types are reported and in what order, and what
 * address the gas extractor reports and when.
 */
package elvirio.flatocrextractor.extractor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import elvirio.flatocrextractor.enums.DocumentType;
import elvirio.flatocrextractor.extractor.extractorUtils.DocumentTypeDetector;
import elvirio.flatocrextractor.extractor.gas.GasExtractor;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ExtractorRulesTest {
    /**
     * Name, street, colony, postal-code line and a total line. The expected address keeps every
     * line up to the C.P. line, joined by spaces with a trailing one, and drops the total.
     */
    private static final String ADDRESS = "JUAN PEREZ\nPASEO DE LOS OLIVOS 12\nCOL. CENTRO\nC.P. 77500 CANCUN\nTOTAL $350";

    private final List<Map<String, String>> reports = new ArrayList<>();

    private static FirebaseVisionText read(String text) {
        Task<FirebaseVisionText> task = FirebaseVision.getInstance().getOnDeviceTextRecognizer()
                .processImage(FirebaseVisionImage.fromByteBuffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), null));
        // Idling lets the recognition task finish; getResult on an unfinished task throws.
        shadowOf(getMainLooper()).idle();
        return task.getResult();
    }

    private GasExtractor gasExtractor() {
        GasExtractor extractor = new GasExtractor();
        // Every report lands in reports, so a test can check both how many came and what they
        // hold.
        extractor.registerExtractionListener(reports::add);
        return extractor;
    }

    @Test
    public void detectorReportsEachMatchingBlockInGroupOrder() {
        List<DocumentType> types = new ArrayList<>();
        DocumentTypeDetector detector = new DocumentTypeDetector();
        detector.registerDocumentTypeDetectorListener(types::add);
        // Six blocks must yield exactly these five reports in this order, so any change to the
        // detector's matching or ordering shows up here.
        detector.process(read("AGUA DHC\n\nRECIBO\n\nLINEA DE CAPTURA\n\nMEXICANA DE GAS CFE\n\nTELMEX AGUA\n\nAGUA"));
        assertEquals(Arrays.asList(DocumentType.DHC, DocumentType.CREDENTIAL, DocumentType.CFE,
                DocumentType.TELMEX, DocumentType.WATERPROOF), types);
    }

    @Test
    public void detectorStopNotifiesAndRefusesExtractionListeners() {
        // An array lets the anonymous listener set a flag the test reads afterwards.
        boolean[] stopped = {false};
        DocumentTypeDetector detector = new DocumentTypeDetector();
        detector.registerDocumentTypeDetectorListener(new DocumentTypeDetector.DocumentTypeDetectorListener() {
            @Override
            public void onDocumentTypeDetected(DocumentType documentType) {
            }

            @Override
            public void onDocumentTypeDetectionStop() {
                stopped[0] = true;
            }
        });
        detector.stopExtraction();
        assertTrue(stopped[0]);
        // The detector refuses extraction listeners both ways: registering and removing each
        // throw.
        assertThrows(UnsupportedOperationException.class, () -> detector.registerExtractionListener(data -> { }));
        assertThrows(UnsupportedOperationException.class, detector::removeExtractionListener);
    }

    @Test
    public void gasExtractorKeepsLinesUpToCpAndTheFirstAddress() {
        GasExtractor extractor = gasExtractor();
        extractor.process(read(ADDRESS));
        // One frame with an address isn't enough; nothing is reported until the next frame.
        assertTrue(reports.isEmpty());
        extractor.process(read("ANA RUIZ\nPRIV LAS PALMAS 3\nCOL. NORTE\nC.P. 77510"));
        // The reported address comes from the first frame, not the second.
        assertEquals("JUAN PEREZ PASEO DE LOS OLIVOS 12 COL. CENTRO C.P. 77500 CANCUN ", reports.get(0).get("ADDRESS"));
    }

    @Test
    public void gasExtractorSkipsExcludedAndShortBlocks() {
        GasExtractor extractor = gasExtractor();
        // The first block matches an excluded sender and the second is too short, so neither
        // counts as an address.
        extractor.process(read("TELEFONOS DE MEXICO S.A.B. de C.V.\nPARQUE VIA 198\nCOL. CUAUHTEMOC\nC.P. 06500"
                + "\n\nPRIV 3\nC.P. 77500"));
        // Stopping still reports, with the ADDRESS key present and a null value.
        extractor.stopExtraction();
        assertTrue(reports.get(0).containsKey("ADDRESS"));
        assertNull(reports.get(0).get("ADDRESS"));
        // Within one frame the short block is skipped and the full address after it is kept; stop
        // then reports it.
        extractor.process(read("PRIV 3\nC.P. 77500\n\n" + ADDRESS));
        extractor.stopExtraction();
        assertEquals("JUAN PEREZ PASEO DE LOS OLIVOS 12 COL. CENTRO C.P. 77500 CANCUN ", reports.get(1).get("ADDRESS"));
    }
}
