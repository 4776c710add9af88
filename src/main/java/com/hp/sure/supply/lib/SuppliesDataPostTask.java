/*
 * Posts an XML payload taken from the first Intent's EXTRA_STREAM string to a URL read from
 * default shared preferences, then turns a non-empty response body into a browse Intent. The work
 * runs in doInBackground with the Context held by AbstractAsyncTask. The returned Intent is null
 * when there is no payload, the request throws, or the body is empty or not a valid URI.
 */
package com.hp.sure.supply.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.hp.sdd.common.library.AbstractAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Perform an HTTP POST of information about the status of consumables in the printer.
 */
class SuppliesDataPostTask extends AbstractAsyncTask<Intent, Void, Intent> {
    private static final String CONTENT_TYPE = "text/xml";

    public SuppliesDataPostTask(final Context ctx) {
        super(ctx);
    }

    @Override
    protected Intent doInBackground(Intent... params) {
        Uri resultUri = null;
        // Determine the payload to post
        String toPost = null;
        // Only the first Intent is read; callers must pass at least one, since an empty array
        // throws here.
        Intent intent = params[0];
        if (intent != null) {
            toPost = intent.getStringExtra(Intent.EXTRA_STREAM);
        }

        StringEntity entity = null;
        if (!TextUtils.isEmpty(toPost)) {
            try {
                entity = new StringEntity(toPost, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // nothing is posted without an entity
            }
        }

        if (entity != null) {
            SureSupplyHttpClient httpClient = new SureSupplyHttpClient();

            entity.setContentType(CONTENT_TYPE);

            String whichUrlKey = mContext.getString(R.string.settings_key__url_xml_post);
            String defaultUrl = mContext.getString(R.string.default__url__xml_post);
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            String theUrlPref = sharedPrefs.getString(whichUrlKey, defaultUrl);
            // getString falls back only when the key is absent, so a key stored as an empty string
            // is mapped to the default here.
            if (TextUtils.isEmpty(theUrlPref)) {
                theUrlPref = defaultUrl;
            }

            HttpPost post = new HttpPost(theUrlPref);
            post.setEntity(entity);

            try {
                HttpResponse response = httpClient.execute(post);
                if (response != null) {
                    HttpEntity responseEntity = response.getEntity();
                    if (responseEntity != null) {
                        long contentLength = responseEntity.getContentLength();
                        // Only a declared positive length is read; a body of unknown length (-1)
                        // or of zero length gives no result.
                        if (contentLength > 0) {
                            // The response body is the URL to open
                            InputStream inputStream = responseEntity.getContent();
                            ByteArrayOutputStream responsePayload = new ByteArrayOutputStream();
                            byte[] buffer = new byte[4096];
                            long remaining = contentLength;
                            int count;
                            // Reads at most contentLength bytes in 4096-byte chunks, e.g. 10000
                            // bytes arrive as 4096, 4096 and 1808; the loop also stops early when
                            // read returns -1 or 0.
                            while (remaining > 0
                                    && (count = inputStream.read(buffer, 0, (int) Math.min(buffer.length, remaining))) > 0) {
                                responsePayload.write(buffer, 0, count);
                                remaining -= count;
                            }
                            if (responsePayload.size() > 0) {
                                // The bytes are decoded with the platform default charset and
                                // checked by java.net.URI, so a body that is not a valid URI
                                // raises URISyntaxException and leaves resultUri null.
                                URI resultUrl = new URI(new String(responsePayload.toByteArray()));
                                resultUri = Uri.parse(resultUrl.toString());
                            }
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                // no result on failure
            } finally {
                // Runs on success and on every caught exception, releasing the client's
                // connections after each post.
                httpClient.getConnectionManager().shutdown();
            }
        }

        Intent result = null;
        if (resultUri != null) {
            Intent browse = new Intent(Intent.ACTION_VIEW);
            // The flag lets the caller start this Intent from a non-Activity Context.
            browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            result = browse.setData(resultUri);
        }
        return result;
    }
}
