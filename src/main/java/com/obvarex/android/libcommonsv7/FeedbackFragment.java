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
import android.os.Parcelable;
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

import b.ab;
import b.e;
import b.f;
import b.w;
import b.y;
import b.z;

import com.google.android.gms.common.internal.r;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects name, contact and feedback text, sends them as one GET query string, and reports the
 * outcome in a dialog that cannot be cancelled.
 */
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
  private static final w httpClient = new w();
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
    activity=getActivity();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment's container adds the returned view itself.
    rootView = inflater.inflate(AppResources.Layouts.fragment_feedback, container, false);
    nameEditText = (EditText) rootView.findViewById(AppResources.ViewIds.etName);
    contactEditText = (EditText) rootView.findViewById(AppResources.ViewIds.etContact);
    feedbackEditText = (EditText) rootView.findViewById(AppResources.ViewIds.etFeedback);
    shareCheckBox = (CheckBox) rootView.findViewById(AppResources.ViewIds.cbxShare);
    sendButton = (Button) rootView.findViewById(AppResources.ViewIds.btnSend);
    sendButton.setOnClickListener(this);

    // While hidden the user cannot tick the box, so the share step at the end of onClick stays
    // off.
    shareCheckBox.setVisibility(View.GONE);
    contactEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
          @Override
          public void onFocusChange(final View v, final boolean hasFocus) {
            // Only opens the picker for an empty field, so a contact the user already typed is
            // never replaced.
            if (hasFocus && ((EditText) v).getText().toString().length() == 0) {
              try {
                String[] accountTypes = {"com.google"};
                // Account picker intent limited to Google accounts
                Intent intent = new Intent();

                r.b(true, "We only support hostedDomain filter for account chip styled account picker");
                intent.setAction("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
                intent.setPackage("com.google.android.gms");
                intent.putExtra("allowableAccounts", (Serializable) null);
                intent.putExtra("allowableAccountTypes", accountTypes);
                intent.putExtra("addAccountOptions", (Bundle) null);
                intent.putExtra("selectedAccount", (Parcelable) null);
                intent.putExtra("alwaysPromptForAccount", false);
                intent.putExtra("descriptionTextOverride", (String) null);
                intent.putExtra("authTokenType", (String) null);
                intent.putExtra("addAccountRequiredFeatures", (String[]) null);
                intent.putExtra("setGmsCoreAccount", false);
                intent.putExtra("overrideTheme", 0);
                intent.putExtra("overrideCustomTheme", 0);
                intent.putExtra("hostedDomainFilter", (String) null);

                // Request code 11 must match the check in onActivityResult.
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
    // A cancelled picker leaves the field empty for manual entry.
    if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
      String emailAddress = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
      contactEditText.setText(emailAddress);
    }
  }

  @Override public void onClick(View v) {
    if (v.getId() == AppResources.ViewIds.btnSend) {
      String name = InputHelper.clean(nameEditText.getText().toString());
      String contact = InputHelper.clean(contactEditText.getText().toString());
      String feedback = InputHelper.clean(feedbackEditText.getText().toString());
      if ("".equals(feedback)) {
        Toast.makeText(activity, AppResources.Strings.emptyFeedback, Toast.LENGTH_SHORT).show();
        feedbackEditText.requestFocus();
        return;
      }
      // Blocks repeat sends; it is re-enabled only by the failure dialog's button.
      sendButton.setEnabled(false);
      // Android ID padded to 16 characters and upper-cased
      String xx = (Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID) + "0000000000000000")
          .substring(0, 16).toUpperCase(Locale.US);
      // ANDROID_ID is padded then cut to 16 characters: "1a2b3c" becomes "1A2B3C0000000000", and a
      // null id becomes "NULL000000000000".
      StringBuilder sb = new StringBuilder(1000);
      sb.append("https://www.feedback.example/z3/jsp2/androidFeedback.jsp?ap=");
      sb.append(getString(AppResources.Strings.app_name_en));
      sb.append("&v=");
      sb.append(getString(AppResources.Strings.app_version));
      sb.append("&im=");
      sb.append(xx);
      sb.append("&fp=");
      sb.append(Build.FINGERPRINT);
      try {
        sb.append("&nm=");
        // Java requires UTF-8 support, so the catch below exists only for the checked signature.
        sb.append(URLEncoder.encode(name, "UTF-8"));
        sb.append("&p=");
        sb.append(URLEncoder.encode(contact, "UTF-8"));
        sb.append("&fb=");
        sb.append(URLEncoder.encode(feedback, "UTF-8"));
        Log.d("libSampleCommonsv7", sb.toString());
        z request = new z.a().a(sb.toString()).a();

        y.a(httpClient, request, false).a(new f() {
          @Override public void onFailure(e call, IOException e) {
            Log.e("libSampleCommonsv7", "Failed to upload a new group  ------");
          }

          @Override public void onResponse(e call, ab response) throws IOException {
            // A non-success status throws here, so no dialog is shown and the send button stays
            // disabled.
            if (!response.a()) {
              throw new IOException("Unexpected code " + response);
            } else {
              String receivedContent = response.g.e();
              Log.d("libSampleCommonsv7", "Succeed to receive reply from feedback:" + receivedContent);
              // The reply holds a JSON object whose "total" is 1 on success
              int total = -1;
              // Uses the first "{" and the first "}". A reply like ok {"total":1} yields
              // {"total":1}. A nested object would be cut at its first "}".
              int start = receivedContent.indexOf("{");
              int end = receivedContent.indexOf("}");
              try {
                // With no "{", start is -1 and substring throws. With no "}" after "{" at index 0,
                // the empty string fails to parse. Either way total stays -1.
                JSONObject obj = new JSONObject(receivedContent.substring(start, end + 1));
                // "total" must be a JSON integer for this cast to succeed.
                total = (Integer) obj.get("total");
              } catch (IndexOutOfBoundsException e) {
                // No JSON object in the reply: treated as failure
              } catch (JSONException e1) {
                // Malformed JSON: treated as failure
              }
              final int finalTotal = total;
              // Dialogs are posted to the UI thread whichever thread runs this callback.
              activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                  // Only exactly 1 counts as success. The -1 default means no value was parsed.
                  if (finalTotal == 1) {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle(getString(AppResources.Strings.feedback))
                        .setMessage(AppResources.Strings.feedbackSuccess)
                        .setCancelable(false)
                        .setPositiveButton(getString(AppResources.Strings.confirm), new DialogInterface.OnClickListener() {
                          @Override public void onClick(DialogInterface dialog, int which) {
                            // Success closes the host activity, not just the dialog.
                            activity.finish();
                          }
                        }).create();
                    alertDialog.show();
                  } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle(getString(AppResources.Strings.feedback))
                        .setMessage(AppResources.Strings.feedbackFail)
                        .setCancelable(false)
                        .setPositiveButton(getString(AppResources.Strings.confirm), new DialogInterface.OnClickListener() {
                          @Override public void onClick(DialogInterface dialog, int which) {
                            sendButton.setEnabled(true);
                            // The typed feedback is cleared on failure, so a retry needs new text.
                            feedbackEditText.setText("");
                            dialog.dismiss();
                          }
                        }).create();
                    alertDialog.show();
                  }
                }
              });
            }
          }
        });
      } catch (UnsupportedEncodingException e) {
        Log.e("libSampleCommonsv7", "UnsupportedEncodingException", e);
      }

      // Runs in the same click, without waiting for the upload's reply.
      if (shareCheckBox.isChecked()) {
        String title = activity.getString(AppResources.Strings.share);
        // For example, "[App]Great app" for app name "App" and feedback "Great app".
        String message = "[" + activity.getString(AppResources.Strings.app_name) + "]" + feedback;
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(shareIntent, title));
      }
    }
  }

}
