package lk.letsta.whitelabel.conversation_support;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Time;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.uraroji.garage.android.lame.RecMicToMp3;

import java.io.File;

import lk.letsta.whitelabel.R;

public class AudioCaptureActivity extends ActionBarActivity implements View.OnClickListener{

    private ImageButton mToggleRecord;
    private boolean mRecording = false;

    private Button mSave, mCancel;

    private RecMicToMp3 mRecorder;

    private String mFileName;
    private static final String TAG = "AudioCaptureActivity";

    /**
     * Runs at construction, before onCreate; the folder is made under external storage only when
     * it does not exist yet.
     */
    public AudioCaptureActivity() {

        // create the storage dir. only if dir is not already there

        File folder = new File(Environment.getExternalStorageDirectory(), "camperfarm");

        if (!folder.exists()) {
            folder.mkdir();
        }

        mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        // This Time value is set but never used in the file name.
        Time time = new Time();
        time.setToNow();
        // The name is fixed, so each recording writes over the last one at the same path.
        mFileName += "/camperfarm/new_audio_.mp3";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_capture);

        mToggleRecord = (ImageButton) findViewById(R.id.bnToggleRecord);
        mSave = (Button) findViewById(R.id.bnAudioSave);
        mCancel = (Button) findViewById(R.id.bnAudioCancel);

        mToggleRecord.setOnClickListener(this);
        mSave.setOnClickListener(this);
        mCancel.setOnClickListener(this);

        // initialize the mp3 recorder with voice-grade quality (8kHz)

        mRecorder = new RecMicToMp3(mFileName, 8000);

        // Save stays disabled until the recorder reports that it has stopped, so a partial file
        // cannot be returned.
        mSave.setEnabled(false);

        setupRecorder();

    }


    /**
     * Setup the handler that enables saving once the
     * {@link RecMicToMp3} instance reports that recording has stopped.
     */
    private void setupRecorder() {
        mRecorder.setHandle(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // recording stopped
                    case RecMicToMp3.MSG_REC_STOPPED:
                        mSave.setEnabled(true);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    // control the recording either on or off

    private void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    private void startRecording() {
        // A new recording writes over the last file, so Save waits for it to stop again.
        mSave.setEnabled(false);
        mRecorder.start();
    }

    private void stopRecording() {
        mRecorder.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.audio_capture, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen (cancel, back) while recording stops the recorder and its microphone.
        if (mRecording) {
            stopRecording();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bnToggleRecord :
                // The flag flips before onRecord, so true means start now and false means stop.
                mRecording = !mRecording;
                onRecord(mRecording);

                if (mRecording) {
                    mToggleRecord.setImageResource(R.drawable.stop_audio);
                } else {
                    mToggleRecord.setImageResource(R.drawable.record_audio);
                }

                break;
            case R.id.bnAudioSave:
                // Returns the launching intent with the file path added as "filename" for the
                // caller's onActivityResult.
                Intent intent = getIntent();
                intent.putExtra("filename", mFileName);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.bnAudioCancel:
                // No path is returned on cancel, but any file already written stays on disk.
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }
}
