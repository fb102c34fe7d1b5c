/*
 * Hosts the search fragment and shows the outcome of each search in a text view. onCreate writes
 * the client id and key from the Intent into the process-wide settings and installs an interceptor
 * that points every voice search at the Intent's endpoint. It then builds a frame holding the
 * result view and a container for the fragment. Outcomes arrive through the fragment's Listener
 * callback onResult, which picks one of three texts to show.
 */
package com.landarix.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.landarix.android.fd.FancySearchFragment;
import com.landarix.android.fd.HoundSearchResult;
import com.landarix.android.fd.Houndify;

/**
 * A caller of the library: hosts the voice search screen and shows the written response.
 * The endpoint and the client id and key come from the Intent extras.
 */
public class ExampleActivity extends Activity implements FancySearchFragment.Listener {
    public static final String EXTRA_ENDPOINT = "endpoint";
    public static final String EXTRA_CLIENT_ID = "clientId";
    public static final String EXTRA_CLIENT_KEY = "clientKey";

    private TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here and captured by the interceptor, so every later search in this process
        // uses this endpoint until another interceptor is set.
        final String endpoint = getIntent().getStringExtra(EXTRA_ENDPOINT);
        final Houndify houndify = Houndify.get(this);
        houndify.setClientId(getIntent().getStringExtra(EXTRA_CLIENT_ID));
        houndify.setClientKey(getIntent().getStringExtra(EXTRA_CLIENT_KEY));
        houndify.setVoiceSearchBuilderInterceptor(builder -> builder.setEndpoint(endpoint));

        final FrameLayout root = new FrameLayout(this);
        resultView = new TextView(this);
        root.addView(resultView);
        final FrameLayout container = new FrameLayout(this);
        // A generated id gives the fragment transaction a target. The container is added after the
        // result view, so it is drawn above it in the FrameLayout.
        container.setId(View.generateViewId());
        root.addView(container);
        setContentView(root);

        // On recreation the fragment manager restores the fragment itself, so adding it again here
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(container.getId(), FancySearchFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public void onResult(HoundSearchResult result) {
        // An abort takes precedence over any result. Otherwise the first result's written response
        // is shown. A missing or empty result list is shown as an error with its error type.
        if (result.isAborted()) {
            resultView.setText("Aborted");
        } else if (result.hasResult() && !result.getResponse().getResults().isEmpty()) {
            resultView.setText(result.getResponse().getResults().get(0).getWrittenResponse());
        } else {
            resultView.setText("Error: " + result.getErrorType());
        }
    }

    public TextView getResultView() {
        return resultView;
    }
}
