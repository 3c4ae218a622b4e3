/*
 * Collects a name, a contact and feedback text from a layout, sends them as query parameters of
 * one GET request through a shared OkHttp client, and reports the outcome in a dialog.
 * onCreateView must run before onClick, since it binds the views and creates the share intent, and
 * onAttach stores the activity that toasts, dialogs and UI-thread hops use. When the contact field
 * gains focus while empty, it offers a Google account picker, and onActivityResult writes the
 * chosen account name back. The request runs asynchronously, and its callbacks post back to the UI
 * thread and check isAdded before building dialogs. Success finishes the host activity, while
 * failure re-enables Send through showFailureDialog.
 */
package com.obvarex.android.libcommonsv7;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.obvarex.android.busroutes.AppUtils;
import com.obvarex.android.busroutes.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends Fragment implements View.OnClickListener {
  private String param1;
  private String param2;
  Button sendButton;
  EditText feedbackEditText;
  private EditText nameEditText;
  private EditText contactEditText;
  private CheckBox shareCheckBox;
  private Intent shareIntent;
  private View rootView;
  /**
   * One static client is shared by every instance of the fragment, so its connection pool and
   * threads outlive any single screen.
   */
  private static final OkHttpClient httpClient = new OkHttpClient();
  Activity activity;

  public FeedbackFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      param1 = getArguments().getString("param1");
      param2 = getArguments().getString("param2");
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Cached here because the network callbacks run off the UI thread and need it to post back
    // with runOnUiThread.
    activity=getActivity();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
    nameEditText = (EditText) rootView.findViewById(R.id.etName);
    contactEditText = (EditText) rootView.findViewById(R.id.etContact);
    feedbackEditText = (EditText) rootView.findViewById(R.id.etFeedback);
    shareCheckBox = (CheckBox) rootView.findViewById(R.id.cbxShare);
    sendButton = (Button) rootView.findViewById(R.id.btnSend);
    sendButton.setOnClickListener(this);

    // The share box is hidden here, so the isChecked test in onClick is false unless the box is
    // made visible and checked elsewhere.
    shareCheckBox.setVisibility(View.GONE);
    contactEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
          @Override
          public void onFocusChange(final View v, final boolean hasFocus) {
            // Only an empty field opens the picker, so refocusing a contact that is already filled
            // in never reopens it.
            if (hasFocus && ((EditText) v).getText().toString().length() == 0) {
              try {
                String[] accountTypes = {"com.google"};
                // Account picker intent limited to Google accounts
                Intent intent = AccountManager.newChooseAccountIntent(null, null, accountTypes, false, null, null, null, null);

                // This request code must match the one tested in onActivityResult; if no picker
                // activity exists, the exception is swallowed and the user types the contact by
                // hand.
                startActivityForResult(intent, 11);
              } catch (ActivityNotFoundException e) {
                // Do nothing
              }
            }
          }
        }
    );
    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    return rootView;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled picker returns a result other than RESULT_OK and leaves the field unchanged.
    if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
      String emailAddress = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
      contactEditText.setText(emailAddress);
    }
  }

  @Override public void onClick(View v) {
    if (v.getId() == R.id.btnSend) {
      String name = AppUtils.sanitizeText(nameEditText.getText().toString());
      String contact = AppUtils.sanitizeText(contactEditText.getText().toString());
      String feedback = AppUtils.sanitizeText(feedbackEditText.getText().toString());
      // Feedback is tested after sanitizing, so text that AppUtils.sanitizeText reduces to ""
      // counts as empty; name and contact may be empty.
      if ("".equals(feedback)) {
        Toast.makeText(activity, R.string.emptyFeedback, Toast.LENGTH_SHORT).show();
        feedbackEditText.requestFocus();
        return;
      }
      // Disabled before the request is enqueued so repeated taps cannot send duplicates; the
      // failure dialog's button enables it again, and success finishes the activity instead.
      sendButton.setEnabled(false);
      // Android ID padded to 16 characters and upper-cased
      String deviceId = (Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID) + "0000000000000000")
          .substring(0, 16).toUpperCase(Locale.US);
      StringBuilder sb = new StringBuilder(1000);
      // App name, version, device ID and build fingerprint are appended as they are, while the
      // three user-entered values below are URL-encoded as UTF-8.
      sb.append("https://www.feedback.example/z3/jsp2/androidFeedback.jsp?ap=");
      sb.append(getString(R.string.app_name_en));
      sb.append("&v=");
      sb.append(getString(R.string.app_version));
      sb.append("&im=");
      sb.append(deviceId);
      sb.append("&fp=");
      sb.append(Build.FINGERPRINT);
      try {
        sb.append("&nm=");
        sb.append(URLEncoder.encode(name, "UTF-8"));
        sb.append("&p=");
        sb.append(URLEncoder.encode(contact, "UTF-8"));
        sb.append("&fb=");
        sb.append(URLEncoder.encode(feedback, "UTF-8"));
        Log.d("libSampleCommonsv7", sb.toString());
        // The assembled URL passes through AppUtils.serverUrl before the request is built, and
        // enqueue runs the callback below on an OkHttp worker thread.
        Request request = new Request.Builder().url(AppUtils.serverUrl(sb.toString())).build();

        httpClient.newCall(request).enqueue(new Callback() {
          @Override public void onFailure(Call call, IOException e) {
            Log.e("libSampleCommonsv7", "Failed to send feedback  ------");
            // No reply, or a failed one, gets the failure dialog too; the typed text stays for the
            // retry.
            activity.runOnUiThread(new Runnable() {
              @Override public void run() {
                // The isAdded check keeps the dialog from calling getString after the fragment has
                // been detached.
                if (isAdded()) showFailureDialog(false);
              }
            });
          }

          @Override public void onResponse(Call call, Response response) throws IOException {
            // A non-success status is closed and handled as a failure.
            if (!response.isSuccessful()) {
              response.close();
              // Routing through onFailure reuses the same failure path, so a bad status shows the
              // dialog without clearing the typed feedback.
              onFailure(call, new IOException("Unexpected code " + response));
            } else {
              // Reading the body as a string also closes the response.
              String receivedContent = response.body().string();
              Log.d("libSampleCommonsv7", "Succeed to receive reply from feedback:" + receivedContent);
              // The reply holds a JSON object whose "total" is 1 on success
              int total = -1;
              // Only the text from the first "{" to the first "}" is parsed, so a reply like ok
              // {"total":1} end yields {"total":1}; with no "{" the start is -1, substring throws,
              // and total stays -1.
              int start = receivedContent.indexOf("{");
              int end = receivedContent.indexOf("}");
              try {
                JSONObject obj = new JSONObject(receivedContent.substring(start, end + 1));
                total = (Integer) obj.get("total");
              } catch (IndexOutOfBoundsException e) {
                // No JSON object in the reply: treated as failure
              } catch (JSONException e1) {
                // Malformed JSON: treated as failure
              }
              // Any total other than 1, including the -1 left when parsing fails, leads to the
              // failure dialog below.
              final int finalTotal = total;
              activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                  // The user has left the screen: nothing to show.
                  if (!isAdded()) return;
                  if (finalTotal == 1) {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle(getString(R.string.feedback))
                        .setMessage(R.string.feedbackSuccess)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                          @Override public void onClick(DialogInterface dialog, int which) {
                            // Confirming success closes the host activity, which ends the feedback
                            // screen.
                            activity.finish();
                          }
                        }).create();
                    alertDialog.show();
                  } else {
                    // The typed feedback is cleared on a failed reply, so a retry needs new text.
                    showFailureDialog(true);
                  }
                }
              });
            }
          }
        });
      } catch (UnsupportedEncodingException e) {
        Log.e("libSampleCommonsv7", "UnsupportedEncodingException", e);
      }

      // The share chooser opens right after the request is enqueued, without waiting for the
      // reply, and shares the sanitized feedback prefixed by the bracketed app name, for example
      // "[AppName]text".
      if (shareCheckBox.isChecked()) {
        String title = activity.getString(R.string.share);
        String message = "[" + activity.getString(R.string.app_name) + "]" + feedback;
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(shareIntent, title));
      }
    }
  }

  /** The failed-feedback dialog; its button enables Send again and, with clearFeedback, empties the typed text. */
  private void showFailureDialog(final boolean clearFeedback) {
    // Not cancelable, so the button is the only way out, which ensures Send is always re-enabled.
    AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle(getString(R.string.feedback))
        .setMessage(R.string.feedbackFail)
        .setCancelable(false)
        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            sendButton.setEnabled(true);
            if (clearFeedback) feedbackEditText.setText("");
            dialog.dismiss();
          }
        }).create();
    alertDialog.show();
  }
}
