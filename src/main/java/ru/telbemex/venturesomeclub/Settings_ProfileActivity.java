/*
 * Profile editing screen: the fragment shows the current userpic and name, uploads a picture
 * picked from the gallery, and sends a changed name to the server when the user backs out. The
 * pick goes through startActivityForResult, and onActivityResult copies the image to a temporary
 * file and uploads it through the shared client. A successful upload reloads the picture and
 * increments P.USERDATA.USERPIC_VERSION. The local name P.USERDATA.TITLE changes only after the
 * server answers with status 0.
 */
package ru.telbemex.venturesomeclub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import ru.telbemex.venturesomeclub.client.WGSCallback;
import ru.telbemex.venturesomeclub.client.WGSClient;
import ru.telbemex.venturesomeclub.tools.PicUploader;
import ru.telbemex.venturesomeclub.tools.Userpic;
import ru.telbemex.venturesomeclub.tools.WGSCommonSecondaryActivity;

public class Settings_ProfileActivity extends WGSCommonSecondaryActivity {

    @Override
    protected int getHeaderTitleId() {
        return R.string.sli_profile;
    }

    @Override
    protected int getHeaderResourceId() {
        return R.drawable.icon_manage_profile;
    }

    @Override
    protected Fragment createContentFragment() {
        return new F();
    }

    public static class F extends Fragment implements WGSCommonSecondaryActivity.Listener {
        /**
         * Matches the gallery pick to its result in onActivityResult.
         */
        public static final int REQUEST_CODE_SELECT_USERPIC = 10000;
        private ImageView userpicView;
        private Userpic userpic;
        private EditText userName;
        private WGSClient client;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View root = inflater.inflate(R.layout.fragment_settings_profile, container, false);

            userpicView = (ImageView) root.findViewById(R.id.userpic);
            userpicView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseUserpic();
                }
            });
            // Runs after userpicView is assigned, because the load callback writes the drawable
            // into it.
            loadUserpic();
            root.findViewById(R.id.hint).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseUserpic();
                }
            });

            userName = (EditText) root.findViewById(R.id.username);
            userName.setText(P.USERDATA.TITLE);

            // Both the upload and saveChanges use this client, so they depend on onCreateView
            // having run.
            client = App.inst().client();
            return root;
        }

        private void loadUserpic() {
            // Each call replaces the field with a new Userpic, and onStop unsubscribes only the
            // latest one.
            userpic = new Userpic();
            userpic.request(Userpic.UserpicTypes.Full, new Userpic.OnUserpicLoadedListener() {
                @Override
                public void onUserpicLoaded(Drawable userpic) {
                    userpicView.setImageDrawable(userpic);
                }
            });
        }

        private void chooseUserpic() {
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, REQUEST_CODE_SELECT_USERPIC);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Cancelled picks and results for any other request code are ignored.
            if (requestCode == REQUEST_CODE_SELECT_USERPIC && resultCode == Activity.RESULT_OK) {
                Uri picUri = data.getData();
                // A null path means the temporary copy could not be made; the user gets a toast
                // and nothing is uploaded.
                String tempFilePath = PicUploader.prepareTempImage(getActivity(), picUri);
                if (tempFilePath == null) {
                    Toast.makeText(getActivity(), "can not upload a new userpic, try again later", Toast.LENGTH_SHORT).show();
                } else {
                    PicUploader.uploadUserpic(App.inst().uiHandler(), new PicUploader.Events() {
                        @Override
                        public void onUploadFinished(boolean success, String result) {
                            if (success) {
                                loadUserpic();
                                // Incremented once per successful upload, after the reload has
                                // been requested.
                                ++P.USERDATA.USERPIC_VERSION;
                            } else {
                                // Uses the application as context, which does not depend on this
                                // fragment still being attached when the upload finishes.
                                Toast.makeText(App.inst(), R.string.msg_userpic_upload_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, tempFilePath, client);
                }
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            // userpic is null if the view was never created.
            if (userpic != null) {
                userpic.unsubscribe();
            }
        }

        @Override
        public boolean onBack() {
            // Saving runs on every back press, and true is returned in every case.
            saveChanges();
            return true;
        }

        private void saveChanges() {
            // userName is null if the view was never created.
            if (userName != null) {
                final String currentName = userName.getText().toString();
                // An unchanged name sends no request.
                if (!P.USERDATA.TITLE.equals(currentName)) {
                    // The trailing arguments pass the new name under the key "title"; currentName
                    // is final so the callback can capture it.
                    client.sendCommand("auth.update_profile", new WGSCallback() {
                        @Override
                        public void onMessage(JSONObject message) {
                            try {
                                // Only status 0 updates the local title. Any other status keeps
                                // the old name. A reply without a numeric status throws
                                // JSONException, which is printed and ignored.
                                if (message.getLong("status") == 0L)
                                    P.USERDATA.TITLE = currentName;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, true, "title", currentName);
                }
            }
        }
    }
}
