/*
 * Keeps the two-part scan state for the scanner screen and publishes each step as a string on its
 * own LiveData. Recognized frames enter through processDetectionResult and go to the document type
 * detector while no extractor runs. In the first half a GAS detection starts a GasExtractor. After
 * continueExtraction, a CREDENTIAL detection detaches the detector and asks for the credential
 * dialog. Extracted values and extra values from the screen gather in mData, which
 * completedExtraction turns into a JSON string.
 */
package elvirio.flatocrextractor.modules.ocrSteps.OcrScanner.viewModel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import elvirio.flatocrextractor.R;
import elvirio.flatocrextractor.enums.DocumentType;
import elvirio.flatocrextractor.extractor.extractorUtils.DocumentTypeDetector;
import elvirio.flatocrextractor.extractor.extractorUtils.Extractor;
import elvirio.flatocrextractor.extractor.gas.GasExtractor;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the scan in two halves: a bill for the address, then the voter credential. Recognized
 * frames go to the running extractor, or to the document type detector while none runs.
 */
public class OcrScannerViewModel extends AndroidViewModel
        implements DocumentTypeDetector.DocumentTypeDetectorListener, Extractor.ExtractionListener<Map<String, String>> {
    /**
     * Every LiveData here is set with setValue, so these methods must run on the main thread.
     */
    private final MutableLiveData<String> mExtractionComplete = new MutableLiveData<>();
    private final MutableLiveData<String> mHalfExtractionComplete = new MutableLiveData<>();
    private final MutableLiveData<String> mUnidentifiedDocument = new MutableLiveData<>();
    private final MutableLiveData<String> mDialogCreate = new MutableLiveData<>();
    private final MutableLiveData<String> mDocumentTypeDetected = new MutableLiveData<>();

    private final DocumentTypeDetector mDocumentTypeDetector = new DocumentTypeDetector();
    /**
     * A later value for the same key overwrites the earlier one.
     */
    private final Map<String, String> mData = new HashMap<>();
    private Extractor<FirebaseVisionText, Map<String, String>> mExtractor;
    /**
     * False for the bill half; only continueExtraction sets it, and nothing clears it, so the scan
     * only moves forward.
     */
    private boolean mCredentialHalf;

    public OcrScannerViewModel(@NonNull Application application) {
        super(application);
        mDocumentTypeDetector.registerDocumentTypeDetectorListener(this);
    }

    public void processDetectionResult(FirebaseVisionText visionText) {
        // Once an extractor exists, frames bypass the detector until the extractor reports.
        if (mExtractor != null) {
            mExtractor.process(visionText);
        } else {
            mDocumentTypeDetector.process(visionText);
        }
    }

    @Override
    public void onDocumentTypeDetected(DocumentType documentType) {
        // One frame can yield several detections; once the first GAS result has created an
        // extractor, the rest are ignored.
        if (mExtractor != null) {
            return;
        }
        // The caption is published for every detected type, even one that starts nothing, e.g. a
        // CFE bill only changes the caption.
        String message = getApplication().getString(R.string.ocr_document_detected, documentType.name());
        mDocumentTypeDetected.setValue(message);

        // GAS in the first half starts extraction; CREDENTIAL in the first half, or GAS in the
        // second, only updates the caption.
        if (!mCredentialHalf && documentType == DocumentType.GAS) {
            mExtractor = new GasExtractor();
            mExtractor.registerExtractionListener(this);
        } else if (mCredentialHalf && documentType == DocumentType.CREDENTIAL) {
            // The detector listener is dropped before the dialog is requested, with the same
            // message text as the caption.
            mDocumentTypeDetector.unregisterDocumentTypeDetectorListener();
            mDialogCreate.setValue(message);
        }
    }

    @Override
    public void onDocumentTypeDetectionStop() {
        // Reached when the scan time runs out with no extractor running.
        mUnidentifiedDocument.setValue(getApplication().getString(R.string.ocr_unidentified_document));
    }

    @Override
    public void onExtractionCompleted(Map<String, String> data) {
        // Values merge into mData, and dropping the extractor sends later frames back to the
        // detector.
        mData.putAll(data);
        mExtractor.removeExtractionListener();
        mExtractor = null;
        // Asks the screen to prompt for the credential; the half only switches when
        // continueExtraction is called.
        mHalfExtractionComplete.setValue(getApplication().getString(R.string.ocr_scan_credential));
    }

    public void continueExtraction() {
        mCredentialHalf = true;
    }

    /**
     * The scan time ran out: the running extractor reports what it has; with none, the document
     * was not identified.
     */
    public void stopExtraction() {
        // Only the object that is receiving frames is told to stop.
        if (mExtractor != null) {
            mExtractor.stopExtraction();
        } else {
            mDocumentTypeDetector.stopExtraction();
        }
    }

    public void addExtraData(String key, String value) {
        mData.put(key, value);
    }

    public void completedExtraction() {
        // E.g. mData holding ADDRESS and CREDENTIAL_IMAGE_PATH becomes a JSON object with those
        // two string fields; key order follows the HashMap and isn't fixed.
        mExtractionComplete.setValue(new JSONObject(mData).toString());
    }

    public LiveData<String> observeExtractionComplete() {
        return mExtractionComplete;
    }

    public LiveData<String> observeHalfExtractionComplete() {
        return mHalfExtractionComplete;
    }

    public LiveData<String> observeUnidentifiedDocumentEvent() {
        return mUnidentifiedDocument;
    }

    public LiveData<String> observeDialogCreate() {
        return mDialogCreate;
    }

    public LiveData<String> observeOnDocumentTypeDetectedEvent() {
        return mDocumentTypeDetected;
    }
}
