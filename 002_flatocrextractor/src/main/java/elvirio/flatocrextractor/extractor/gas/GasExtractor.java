/*
 * Pulls a mailing address out of recognized text for the gas document type and keeps it in mData
 * under the ADDRESS key, which starts out null. Each process call first checks whether every value
 * in mData is non-null; if so, it reports mData to the inherited extraction listener instead of
 * scanning. Otherwise findAddressBlock searches the frame's blocks. A usable block must hold an
 * address marker, none of the exclusion strings, and at least four lines; its lines from the first
 * down to the one containing "C.P" are joined into the address. stopExtraction reports mData even
 * when the address is still null.
 */
package elvirio.flatocrextractor.extractor.gas;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import elvirio.flatocrextractor.enums.Field;
import elvirio.flatocrextractor.extractor.extractorUtils.Extractor;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GasExtractor extends Extractor<FirebaseVisionText, Map<String, String>> {
    private static final String TAG = GasExtractor.class.getName();

    /**
     * CP_PATTERN takes the first entry, "C.P", which also matches any line containing "C.P.".
     */
    private static final String[] ADDRESS_PATTERNS = {"C.P", "C.P.", "CP", "PASEO", "PRIV", "ESQ", "#",};
    private static final String CP_PATTERN = ADDRESS_PATTERNS[0];

    /**
     * A block holding any of these strings is skipped even when it also contains an address
     * marker.
     */
    private static final String[] EXCLUSION_PATTERNS = {
            "Parque Via 198. Col. Cuauht\u00e9moc",
            "Parque Via 198. Col. Cuauhtemoc",
            "Parque Via 198 Col Cuauht\u00e9moc",
            "Parque Via 198. Col Cuauht\u00e9moc",
            "Parque V\u00eda 198 Col. Cuauht\u00e9moc",
            "Parque V\u00eda 198 Col. Cuauht\u00e9moc",
            "C.P. 06500 Ciudad De M\u00e9xico",
            "C.P. 06500 Ciudad De Mexico",
            "RFC: TME840315-KT6",
            "TME840315-KT6",
            "TELEFONOS DE MEXICO S.A.B. de C.V."
    };

    private Map<String, String> mData = new ArrayMap<>();

    public GasExtractor() {
        initKeys();
    }

    private void initKeys() {
        mData.put(Field.ADDRESS.name(), null);
    }

    @Override
    public void process(FirebaseVisionText inputData) {
        // Once an address is stored, every later frame only reports completion, so the listener is
        // called again on each remaining frame.
        if(isRequiredDataComplete() && mExtractionListener != null){
            mExtractionListener.onExtractionCompleted(mData);
            return;
        }
        long currentTime = System.nanoTime();

        findAddressBlock(inputData);

        long newCurrentTime = System.nanoTime();
        Log.d(TAG ,"Total frame processing time in nanos: " + (newCurrentTime - currentTime));
    }

    @Override
    public void stopExtraction() {
        if (mExtractionListener != null) {
            mExtractionListener.onExtractionCompleted(mData);
        }
    }

    private void findAddressBlock(FirebaseVisionText inputData){
        // This check runs only once per call. Inside the loop below, every further matching block
        // and pattern calls findAddressLine again, and each success overwrites the stored address.
        if(mData.get(Field.ADDRESS.name()) != null)
            return;

        List<FirebaseVisionText.TextBlock> textBlockList = inputData.getTextBlocks();
        for(int i = 0; i < textBlockList.size(); i++){
            String textBlockContent =  textBlockList.get(i).getText();
            for(String pattern: ADDRESS_PATTERNS){
                if(!hasExclusionPattern(textBlockContent)) {
                    if (textBlockContent.contains(pattern)) {
                        boolean validBlock = isBlockLengthValid(textBlockList.get(i));
                        // A matching block with fewer than four lines is skipped; the search
                        // goes on with the next block.
                        if(!validBlock)
                            break;

                        findAddressLine(textBlockList.get(i));
                    }
                }
            }
        }
    }

    private boolean hasExclusionPattern(String textBlock) {
        for(String pattern: EXCLUSION_PATTERNS){
            if(textBlock.contains(pattern))
                return true;
        }
        return false;
    }

    private boolean isBlockLengthValid(FirebaseVisionText.TextBlock textBlock){
        return textBlock.getLines().size() >= 4;
    }

    private void findAddressLine(FirebaseVisionText.TextBlock textBlock) {
        int indexOfCp = findCpIndex(textBlock);

        // If no line contains "C.P", nothing is stored and a later frame gets another try.
        if(indexOfCp != -1) {
            try {
                List<String> address = findAddressLines(textBlock, indexOfCp);
                if(address != null){
                    addData(Field.ADDRESS.name(), listToString(address));
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                Log.w(TAG, "Retrying detect address...");
            }
        }
    }

    private void addData(String key, String data) {
        mData.put(key, data);
    }

    /**
     * Each string is followed by one space, so ["CALLE 1", "C.P. 12345"] becomes "CALLE 1 C.P.
     * 12345 " with a trailing space.
     */
    private String listToString(List<String> strings){
        StringBuilder sb = new StringBuilder();
        for(String s : strings){
            sb.append(s).append(" ");
        }
        return sb.toString();
    }

    @Nullable
    private List<String> findAddressLines(@NonNull FirebaseVisionText.TextBlock textBlock, int indexOfCp) throws IndexOutOfBoundsException {
        List<FirebaseVisionText.Line> lines = textBlock.getLines();

        List<String> address = new ArrayList<>();
        for(int r = indexOfCp; r >= 0; r--){
            address.add(lines.get(r).getText());
        }
        Collections.reverse(address);
        return address;
    }

    /**
     *
     * @param textBlock the text block
     * @return the position of the line, 0 to Lines size - 1 if found else -1
     */
    private int findCpIndex(FirebaseVisionText.TextBlock textBlock){
        List<FirebaseVisionText.Line> lines = textBlock.getLines();
        int nLines = lines.size();

        for(int i = 0; i < nLines; i++){
            if(lines.get(i).getText().contains(CP_PATTERN)){
                return i;
            }
        }
        return -1;
    }

    private boolean isRequiredDataComplete() {
        // Only ADDRESS is seeded and only ADDRESS is written, so this is true exactly when an
        // address has been stored.
        return !mData.values().contains(null);
    }
}
