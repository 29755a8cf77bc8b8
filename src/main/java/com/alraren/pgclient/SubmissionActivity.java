package com.alraren.pgclient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.parse.ParseInstallation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Submission of an unknown product (the EAN extra): the user is asked, takes or picks a front
 * picture and one or more back pictures, checks each in a preview and sends them through
 * ApiChannel.postSubmission.
 */
public class SubmissionActivity extends Activity {

    private static final int CAMERA = 1;
    private static final int GALLERY = 2;

    private LinearLayout container;
    private String EAN;
    private byte[] frontPicture;
    private ArrayList<byte[]> backPictures = new ArrayList<byte[]>();
    // The step whose picture is taken: front until one is accepted, then back
    private boolean takingFront = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submission);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        container = (LinearLayout) findViewById(R.id.container);
        EAN = getIntent().getStringExtra("EAN");

        View ask = showStep(R.layout.submission_ask);
        ask.findViewById(R.id.btnDisagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ask.findViewById(R.id.btnAgree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiChannel.trackSubmissionEvent();
                showPictureStep(R.layout.submission_front_picture_camera);
            }
        });
    }

    private View showStep(int layout) {
        container.removeAllViews();
        return getLayoutInflater().inflate(layout, container, true);
    }

    private void showPictureStep(int layout) {
        View step = showStep(layout);
        step.findViewById(R.id.btnCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA);
            }
        });
        step.findViewById(R.id.btnLibrary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        Bitmap picture = null;
        try {
            if (requestCode == CAMERA) {
                picture = (Bitmap) data.getExtras().get("data");
            } else if (requestCode == GALLERY) {
                picture = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (picture != null) {
            showPreview(picture);
        }
    }

    private void showPreview(Bitmap picture) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 80, out);
        final byte[] bytes = out.toByteArray();

        View preview = showStep(R.layout.submission_preview_picture_camera);
        ((ImageView) preview.findViewById(R.id.imgConfirmPreview)).setImageBitmap(picture);
        preview.findViewById(R.id.btnAgain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPictureStep(takingFront ? R.layout.submission_front_picture_camera : R.layout.submission_back_picture_camera);
            }
        });
        preview.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (takingFront) {
                    frontPicture = bytes;
                    takingFront = false;
                    showPictureStep(R.layout.submission_back_picture_camera);
                } else {
                    backPictures.add(bytes);
                    showSend();
                }
            }
        });
    }

    private void showSend() {
        View send = showStep(R.layout.submission_send_product);
        ((ImageView) send.findViewById(R.id.imgPreview1)).setImageBitmap(BitmapFactory.decodeByteArray(frontPicture, 0, frontPicture.length));
        byte[] lastBack = backPictures.get(backPictures.size() - 1);
        ((ImageView) send.findViewById(R.id.imgPreview2)).setImageBitmap(BitmapFactory.decodeByteArray(lastBack, 0, lastBack.length));
        send.findViewById(R.id.btnSnap2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPictureStep(R.layout.submission_back_picture_camera);
            }
        });
        send.findViewById(R.id.btnSendSubmission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!new ApiChannel().postSubmission(frontPicture, backPictures, ParseInstallation.getCurrentInstallation().getInstallationId(), EAN)) {
                    Toast.makeText(SubmissionActivity.this, "The pictures could not be sent. Please try again.", Toast.LENGTH_LONG).show();
                    return;
                }
                ApiChannel.trackSubmissionFinishedEvent();
                showStep(R.layout.submission_thanks).findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
