/*
 * Lets the user type a description for a gallery item, renames the file so its name carries that
 * text, then reopens GalleryActivity. onCreate wires the OK and back buttons and binds a
 * SimplePhoneKeyboard to the description field. The OK path reads the original path from the
 * launching intent's FILE_NAME extra and renames the file. It then sends the gallery that original
 * path together with a RENAMED flag, so the gallery can drop the media entry for the old path. The
 * back path reopens the gallery with no extras.
 */
package me.fenvoza.simplecamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.File;

import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimplePhoneKeyboard;

public class CommentActivity extends SimplePhoneActivity { 
  
    static final String TAG = "CAM"; 
  
    private ImageButton backBtn; 
    private ImageButton okBtn; 
    private EditText descriptionET; 
    private SimplePhoneKeyboard keyboard; 
    
    /**
     * Reopens the gallery without FILE_NAME, so the gallery starts on the last entry listed from
     * its local folder, and finishes this screen so the two are not both kept.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() { 
         
        @Override 
        public void onClick(View v) { 
            Intent Idata = new Intent(CommentActivity.this, GalleryActivity.class); 
            CommentActivity.this.startActivity(Idata); 
            CommentActivity.this.finish(); 
        } 
     }; 
    
    private View.OnClickListener noteClickListener = new View.OnClickListener() { 
         
        @Override 
        public void onClick(View v) { 
            // rename 
                
            String renamed = renameImage(getIntent().getStringExtra("FILE_NAME"),descriptionET.getText().toString()); 
                
            //back to gallery 
            Intent Idata = new Intent(CommentActivity.this, GalleryActivity.class); 
            // The old path is sent, not the renamed one: when RENAMED is true the gallery searches
            // its list for this path to find and delete the matching MediaStore row.
            Idata.putExtra("FILE_NAME", getIntent().getStringExtra("FILE_NAME"));// Send Intent data. 
            // True only when renameImage returned a path, meaning renameTo succeeded.
            Idata.putExtra("RENAMED", renamed != null); 
            CommentActivity.this.startActivity(Idata); 
            finish(); 
        } 
            }; 
  
    @Override 
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.activity_comment); 
        descriptionET = (EditText) findViewById(R.id.description);   
        okBtn = (ImageButton) findViewById(R.id.btn_ok); 
        okBtn.setOnClickListener(noteClickListener); 
        backBtn = (ImageButton) findViewById(R.id.btn_back); 
        backBtn.setOnClickListener(backClickListener); 
        
        int keyboardid = R.id.description;
        // The keyboard is attached to the description field through its view id; the state it
        // keeps is restored from savedInstanceState below.
        keyboard = new SimplePhoneKeyboard(this, keyboardid);
        keyboard.init();
        keyboard.setKeyTextSize(28);
        keyboard.setDeleteExitEnabled(false);
        keyboard.loadKeyboardState(savedInstanceState);
        ((SimplePhoneKeyboard.KeyboardImageButton)keyboard.getKeyboardArray()[2][3]).buttonImage.setVisibility(View.GONE);
    } 
    
    /**
     * Builds the new name from the original directory, "sync_", newName and the last two
     * underscore-separated parts of path; for "/p/temp_x_y_z.jpg" and "note" this gives
     * "/p/sync_note_y_z.jpg". path needs at least one "_" for both indexes to exist. Returns the
     * new path, or null when renameTo fails.
     */
    private String renameImage(String path, String newName){ 
        // rename the image 
        String[] pathParts = path.split("_"); 
        String finalName = ""; 
        finalName = path.substring(0, path.lastIndexOf("/")+1)  + "sync_" + newName + "_" + pathParts[pathParts.length - 2] + "_" + pathParts[pathParts.length - 1]; 
         
        File fileFrom = new File(path);// temp_20130318_151028_20130318_151155.jpg 
        File fileTo = new File(finalName); 
        // If the given file is missing, tries the same path with every "sync_" removed, or else
        // with every "temp_" removed, and switches to it only if that file exists; otherwise the
        // rename below is attempted on the missing file.
        if(!fileFrom.exists()){ 
            if(fileFrom.getAbsolutePath().contains("sync_")){ 
                File file2 = new File(fileFrom.getAbsolutePath().replace("sync_", "")); 
                if (file2.exists()){ 
                    fileFrom = file2; 
                } 
                         
            }else if (fileFrom.getAbsolutePath().contains("temp_")){ 
                File file2 = new File(fileFrom.getAbsolutePath().replace("temp_", "")); 
                if (file2.exists()){ 
                    fileFrom = file2; 
                } 
            } 
        } 
        if (!fileFrom.renameTo(fileTo)) { 
            return null; 
        } 
         
        return finalName; 
    } 
}
