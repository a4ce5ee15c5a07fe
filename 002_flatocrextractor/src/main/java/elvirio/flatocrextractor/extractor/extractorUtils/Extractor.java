/*
 * Base of the per-frame readers: subclasses take each recognized frame and report through the
 * single listener held here, which is null after removal.
 */
package elvirio.flatocrextractor.extractor.extractorUtils;

/**
 * Reads data out of recognized frames and reports it to its ExtractionListener.
 *
 * @param <I> the input of each frame
 * @param <O> what the extraction reports
 */
public abstract class Extractor<I, O> {
    /**
     * Protected so subclasses call it directly; a new registration replaces the old listener.
     */
    protected ExtractionListener<O> mExtractionListener;

    public abstract void process(I inputData);

    public abstract void stopExtraction();

    public void registerExtractionListener(ExtractionListener<O> extractionListener) {
        this.mExtractionListener = extractionListener;
    }

    public void removeExtractionListener() {
        this.mExtractionListener = null;
    }

    public interface ExtractionListener<O> {
        void onExtractionCompleted(O data);
    }
}
