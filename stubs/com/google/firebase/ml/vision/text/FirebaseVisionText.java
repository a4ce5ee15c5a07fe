package com.google.firebase.ml.vision.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase ML Vision's recognized text: blocks split at blank lines, lines at line
 * breaks.
 */
public class FirebaseVisionText {
    private final List<TextBlock> mTextBlocks = new ArrayList<>();

    /**
     * Blocks come from splitting the decoded text rather than from page layout as in Firebase ML
     * Vision; empty or blank input gives no blocks.
     */
    FirebaseVisionText(String text) {
        for (String block : text.trim().split("\\n\\s*\\n")) {
            if (!block.isEmpty()) {
                mTextBlocks.add(new TextBlock(block.trim()));
            }
        }
    }

    public List<TextBlock> getTextBlocks() {
        return mTextBlocks;
    }

    public static class TextBlock {
        private final String mText;
        private final List<Line> mLines = new ArrayList<>();

        TextBlock(String text) {
            this.mText = text;
            for (String line : text.split("\\n")) {
                mLines.add(new Line(line));
            }
        }

        public String getText() {
            return mText;
        }

        public List<Line> getLines() {
            return mLines;
        }
    }

    public static class Line {
        private final String mText;

        Line(String text) {
            this.mText = text;
        }

        public String getText() {
            return mText;
        }
    }
}
