/*
 * Shows a web page whose title and URL arrive as the intent extras "title" and "ref", after
 * inflating activity_web.
 */
package cn.norlelia.wz.view;

import android.os.Bundle;
import android.webkit.WebView;

import com.cdzy.hglxx.R;

public class WebActivity extends BaseActivity {
    @Override
    protected void onLoadContentView() {
        setContentView(R.layout.activity_web);
    }

    @Override
    protected void onLoad(Bundle savedInstanceState) {
        setText(R.id.title, getIntent().getStringExtra("title"));
        ((WebView) findViewById(R.id.web)).loadUrl(getIntent().getStringExtra("ref"));
    }
}
