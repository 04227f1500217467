/*
 * Shows a group name field, an avatar view and a next button, which init looks up once onCreate
 * has set the layout. The next button only calls testingDB on the application object and reads
 * neither the name nor the avatar. checkFields first clears any earlier error on the name field,
 * then marks the field as required and returns false when it is empty; otherwise it returns true.
 */
package org.alvalix.velvalin.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.alvalix.velvalin.application.Messanger;
import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.ui.RoundedImageView;
import org.velvalin.nettalktext.R;

public class ScreenCreateGroup extends BaseActivity {

    private EditText mGroupName;
    private RoundedImageView mGroupAvatar;
    private Button   mNextButton;
    private Messanger mMessanger;

    @Override
    protected void init() {

        mGroupName = (EditText) findViewById(R.id.screen_create_group_groupname);
        mGroupAvatar = (RoundedImageView) findViewById(R.id.screen_create_group_avatar);
        mNextButton = (Button) findViewById(R.id.screen_create_group_next_button);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mMessanger = (Messanger) getApplication();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_create_group);
        init();

        mNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mMessanger.testingDB();
            }
        });
    }

    private boolean checkFields() {

        boolean result = true;

        // Clearing first means a name fixed since the last check no longer shows the old error.
        mGroupName.setError(null);

        // For example, an empty field gets the required error and the method returns false, while
        // any typed name leaves result true.
        if (Validator.isNullOrEmpty(mGroupName.getText().toString())) {
            mGroupName.setError(getResources().getString(R.string.string_required));
            result = false;

        }

        return result;
    }
}
