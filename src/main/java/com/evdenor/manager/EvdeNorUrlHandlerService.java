/*
 * Background job that turns an incoming intent into a displayed in-app message. onHandleWork hands
 * the intent to onHandleIntent. That method takes the URI from the intent data, storing an
 * engagement key when one is attached. Failing that, it reads the URI and an event type from the
 * "evdenor_uri" and "evdenor_event_type" extras. The URI must pass
 * PIOCommonUtils.isValidActionUrl; parseUrl then turns its query into an EvdeNorMessageAction,
 * which PIOContentPresenter shows. EvdeNorMessageViewActivity enqueues this job when it is started
 * with a data URI.
 */
package com.evdenor.manager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.evdenor.manager.iam.EvdeNorMessageAction;
import com.evdenor.manager.iam.EvdeNorMessageViewType;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class EvdeNorUrlHandlerService extends JobIntentService {

    public EvdeNorUrlHandlerService() {

        PIOLogger.v("PIOUHS init");
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        onHandleIntent(intent);
    }

    protected void onHandleIntent(Intent intent) {

        PIOLogger.v("PIOUHS oHI");

        if (intent == null) {

            PIOLogger.e("PIOUHS oHI Null intent found. Skipping URL Handling.");
            return;
        }

        mEvdeNorManager = EvdeNorManager.getInstance(getApplicationContext());

        String eventType = null;

        Uri dataUri = intent.getData();
        PIOLogger.v("PIOUHS dataUri: " + dataUri);

        if (dataUri != null) {

            // The engagement key is stored only on the data-URI path; an intent whose URI comes
            // from extras never reaches this check.
            if (intent.hasExtra(EvdeNorManager.EVDENOR_ENGAGEMENTID_KEY)) {

                PIOEngagementManager.getInstance(getApplicationContext()).storeEngagementKey(intent);
            }

        } else {

            Bundle extras = intent.getExtras();
            PIOLogger.v("PIOUHS extras: " + extras);

            if (extras != null) {

                String uriStr = extras.getString("evdenor_uri");
                // The event type is read only from extras, so an intent carrying a data URI leaves
                // the action's event type unset.
                eventType = extras.getString("evdenor_event_type");

                if (!TextUtils.isEmpty(uriStr)) {

                    dataUri = Uri.parse(uriStr);
                }
            }
        }

        if (dataUri == null) {

            PIOLogger.v("PIOUHS oHI No URI found. Skipping URL Handling.");
            return;
        }

        // A URI rejected here ends handling silently, with nothing logged or shown.
        if (!PIOCommonUtils.isValidActionUrl(getApplicationContext(), Uri.parse(dataUri.toString()))) {

            return;
        }

        EvdeNorMessageAction messageAction = parseUrl(dataUri);

        if (messageAction != null) {

            PIOLogger.v("PIOUHS messageAction: " + messageAction);
            if (!TextUtils.isEmpty(eventType)) {

                messageAction.setEventType(eventType);
            }

            PIOContentPresenter contentPresenter = new PIOContentPresenter(getApplicationContext());
            contentPresenter.showMessageView(messageAction);
        }
    }

    private EvdeNorMessageAction parseUrl(Uri uri) {

        PIOLogger.v("PIOUHS parseUrl: " + uri);
        String encodedQuery = uri.getEncodedQuery();
        if (encodedQuery == null) return null;
        String [] queryParts = encodedQuery.split("&");

        try {

            EvdeNorMessageAction messageAction = new EvdeNorMessageAction();

            for (String pair : queryParts)
            {
                // Pairs without '=' are skipped; "a=b=c" gives key "a" and value "b=c".
                int idx = pair.indexOf("=");
                if (idx < 0) continue;
                String key = pair.substring(0, idx);
                String value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
                PIOLogger.v("PIOUHS queryParts: " + key + "," + value);

                if (TextUtils.isEmpty(key)) {

                    continue;
                }

                if ("style".equalsIgnoreCase(key)) {

                    EvdeNorMessageViewType viewType = PIOCommonUtils.getIAMViewType(value);
                    PIOLogger.v("PIOUHS viewType: " + viewType);

                    if (viewType == null) {

                        // One unrecognized style discards the whole action, even if other keys
                        // were already applied.
                        return null;
                    }

                    messageAction.setViewType(viewType);

                } else if ("html".equalsIgnoreCase(key)) {

                    messageAction.setContent(value);

                } else if ("url".equalsIgnoreCase(key)) {

                    // new URL throws MalformedURLException for a value with no known protocol,
                    // such as "example.com", which the catch below turns into a null result.
                    messageAction.setUrl(new URL(value));
                }
            }

            return messageAction;

        } catch (MalformedURLException | IllegalArgumentException | UnsupportedEncodingException e) {

            PIOLogger.v("PIOUHS pU Error parsing " + uri + " - " + e.getMessage());
        }

        return null;
    }

    private EvdeNorManager mEvdeNorManager;
}
