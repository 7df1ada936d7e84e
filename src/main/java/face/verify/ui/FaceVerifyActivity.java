package face.verify.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * The face screen: shows the default face fragment. The loading screen starts it.
 */
public class FaceVerifyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(android.R.id.primary);
        setContentView(container);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.primary, new VerifyFragment()).commit();
        }
    }
}
