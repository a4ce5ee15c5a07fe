/*
 * Hosts the scanner fragment, adding it once on a fresh start and putting it on the back stack.
 * When the scanner pops itself the back stack empties and the listener finishes the activity.
 * Results of activities started from here go to every attached fragment, since the photo capture
 * is started from this activity.
 */
package elvirio.flatocrextractor.modules.ocrSteps;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import elvirio.flatocrextractor.modules.ocrSteps.OcrScanner.view.OcrScannerFragment;

/**
 * Shows the scanner and finishes when it pops itself. The scan's result is set by the scanner.
 */
public class OcrStepsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(() -> {
            if (fragmentManager.getBackStackEntryCount() == 0) {
                finish();
            }
        });

        // On recreation the fragment manager restores the scanner itself; adding it here as well
        // would stack a second one.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, OcrScannerFragment.newInstance())
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Camera starts the capture from this activity; its result goes on to the fragments.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every fragment gets every result, so each must check requestCode itself.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
