/*
 * A bottom sheet that offers five upload choices: pick a photo, take a photo, pick a video, record
 * a video, or pick a file. Each choice has an icon button and a text label, and both forward the
 * choice to the host's listener and then dismiss the sheet. The accepted MIME types travel in the
 * fragment arguments and are read again each time the view is built. onAttach takes the host
 * context as the listener. onCancel tells the host when the sheet is closed without a choice, so
 * the host can release its waiting callback.
 */
package de.lorvenix.gba.component.application;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.lorvenix.R;

/**
 * The host must implement FileChooserActionSheetListener, or onAttach throws before any view
 * exists.
 */
public class CustomFileChooserBottomSheetDialog extends BottomSheetDialogFragment  {
    /**
     * Set in onAttach and used by every click handler and by onCancel.
     */
    private FileChooserActionSheetListener mListener;
    private ImageButton sendPictureButton;
    private TextView sendPictureLabel;
    private TextView takePictureLabel;
    private FloatingActionButton takePictureButton;

    private FloatingActionButton sendVideoButton;
    private TextView sendVideoLabel;
    private FloatingActionButton recordVideoButton;
    private TextView recordVideoLabel;
    private FloatingActionButton sendFileButton;
    private TextView sendFileLabel;

    /**
     * Accepted MIME types from the page's file input, copied from the arguments in onCreateView.
     * They are passed unchanged to sendFileAction and scanned by docsAllowed.
     */
    private String[] acceptedTypes;

    /**
     * The fragment framework uses this constructor when it recreates the sheet, and it restores
     * the arguments saved by the other constructor.
     */
    public CustomFileChooserBottomSheetDialog() {
    }

    /**
     * The types go into the arguments Bundle rather than straight into the field, so they survive
     * recreation of the fragment.
     */
    public CustomFileChooserBottomSheetDialog(String[] acceptedTypes){
        Bundle arguments = new Bundle();
        arguments.putStringArray("acceptedTypes", acceptedTypes);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws if the sheet was built with the no-argument constructor and
        // never given arguments.
        acceptedTypes = requireArguments().getStringArray("acceptedTypes");
        final View layoutView = inflater.inflate(R.layout.custom_filechooser_bottomsheet
                , container, false);

        sendPictureButton = layoutView.findViewById(R.id.chat_action_sendPicture);
        sendPictureButton.setOnClickListener((View view) -> {
            mListener.useExistingPhotoAction();
            dismiss();
        });

        // SRC_IN keeps the icon's alpha shape and replaces its colour with white.
        sendPictureButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        sendPictureLabel = layoutView.findViewById(R.id.chat_action_sendPicture_label);
        sendPictureLabel.setOnClickListener((View view) -> {
            mListener.useExistingPhotoAction();
            dismiss();
        });




        takePictureButton = layoutView.findViewById(R.id.chat_action_takePicture);
        takePictureButton.setOnClickListener((View view) -> {
            mListener.takePhotoAction();
            dismiss();
        });
        takePictureButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        takePictureLabel = layoutView.findViewById(R.id.chat_action_takePicture_label);
        takePictureLabel.setOnClickListener((View view) -> {
            mListener.takePhotoAction();
            dismiss();
        });

        sendVideoButton = layoutView.findViewById(R.id.chat_action_sendVideo);
        sendVideoButton.setOnClickListener((View view) -> {
            mListener.useExistingVideoAction();
            dismiss();
        });
        sendVideoButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        sendVideoLabel = layoutView.findViewById(R.id.chat_action_sendVideo_label);
        sendVideoLabel.setOnClickListener((View view) -> {
            mListener.useExistingVideoAction();
            dismiss();
        });

        recordVideoButton = layoutView.findViewById(R.id.chat_action_recordVideo);
        recordVideoButton.setOnClickListener((View view) -> {
            mListener.recordVideoAction();
            dismiss();
        });
        recordVideoButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        recordVideoLabel = layoutView.findViewById(R.id.chat_action_recordVideo_label);
        recordVideoLabel.setOnClickListener((View view) -> {
            mListener.recordVideoAction();
            dismiss();
        });

        sendFileButton = layoutView.findViewById(R.id.chat_action_sendFile);
        sendFileButton.setOnClickListener((View view) -> {
            mListener.sendFileAction(acceptedTypes);
            dismiss();
        });
        sendFileButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        sendFileLabel = layoutView.findViewById(R.id.chat_action_sendFile_label);
        sendFileLabel.setOnClickListener((View view) -> {
            mListener.sendFileAction(acceptedTypes);
            dismiss();
        });

        // The file option is hidden unless an accepted type contains "doc". For example,
        // {"image/png"} or an empty array hides it, while {".docx"} shows it.
        if (!docsAllowed()){
            layoutView.findViewById(R.id.chat_action_sendFile_label).setVisibility(View.GONE);
            sendFileButton.setVisibility(View.GONE);
        }

        return layoutView;
    }

    /**
     * Uses a case-sensitive substring test on each type and returns on the first match, so
     * "application/DOC" does not count.
     */
    private boolean docsAllowed() {
        // Wenn doc in accepted types vorkommt, dann diese anzeigen
        for (String acceptedType : acceptedTypes) {
            if(acceptedType.contains("doc")){
                return true;
            }
        }
        return false;
    }

    /**
     * Fails fast with a message naming the context if the host does not implement the listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (FileChooserActionSheetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FileChooserActionSheetListener!");
        }
    }

    /**
     * Runs on back press or a tap outside the sheet. It does not run on the dismiss() calls in the
     * click handlers, so cancelChooser is only reported when no choice was made.
     */
    @Override
    public void onCancel( DialogInterface dialog){
        mListener.cancelChooser();
    }

    /**
     * Callbacks for each choice on the sheet. sendFileAction receives the accepted types
     * unchanged.
     */
    public interface FileChooserActionSheetListener {
        void useExistingPhotoAction();
        void takePhotoAction();
        void recordVideoAction();
        void sendFileAction(String[] mimeTypes );
        void useExistingVideoAction();
        void cancelChooser();
    }
}
