package app.evtenia;

/**
 * The loading screen that Android starts.
 */
public class LoadingActivity extends EvteNiaActivity {
}
