/*
 * Lists the SMS templates kept by SmsDatabaseHelper and lets the user add, view, edit and delete
 * them through a dialog. The templates list is shared by the adapter, the dialog handlers and
 * onResume, which clears it and refills it from a new database query each time the fragment
 * resumes. showTemplateDialog changes the database and the list together, then notifies the
 * adapter so the ListView redraws. While text is typed, a watcher counts characters the way SMS
 * does, counting some symbols twice, and shows how many messages the text needs. onDestroyView
 * closes the cursor and database.
 */
package com.application.ssit.easysendsms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class TemplatesFragment extends Fragment
{

    View rootView;
    ListView listView;
    /**
     * Template texts in list order. A ListView position is also the index the dialog uses, so this
     * list must change only together with adapter.notifyDataSetChanged().
     */
    private ArrayList<String> templates;
    /**
     * Stays open between onResume calls; each onResume closes and replaces it, and onDestroyView
     * closes the last one.
     */
    private Cursor cursor;
    private SmsDatabaseHelper database;
    private TemplateAdapter adapter;

    private Context context;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_templates, container, false);
        context = rootView.getContext();
        ((MainActivity) Objects.requireNonNull(getActivity())).setBackButtonVisible(true);

        listView = rootView.findViewById(R.id.lv_templates);
        templates = new ArrayList<>();

        // The cursor is opened here and queried again in onResume(), which fills templates, so the
        // list starts blank.
        database = new SmsDatabaseHelper(context);
        cursor = database.getTemplates(database);

        adapter = new TemplateAdapter(getActivity(), templates);

        listView.setAdapter(adapter);

        rootView.findViewById(R.id.imgbtn_add_template).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position argument is ignored when update is false.
                showTemplateDialog(false, 0);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                showTemplateDialog(true, i);
            }
        });

        return rootView;
    }

    /**
     * With update true, the template at position opens read-only, with the cancel button turned
     * into remove and the save button into edit. With update false, a blank dialog opens for a new
     * template.
     */
    private void showTemplateDialog(boolean update, final int position)
    {
        final Dialog dialog = new Dialog(context);
        if (!update)
        {
            // A new-template dialog can't be closed by Back or an outside touch, so it is left
            // only through its own buttons and the unsaved-text prompt.
            dialog.setCancelable(false);
        }
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.add_template_layout);

        final EditText messageEdit = dialog.findViewById(R.id.edt_add_template);


        final TextView counterView = dialog.findViewById(R.id.tv_add_template_msg_count);
        ImageButton save = dialog.findViewById(R.id.imgbtn_add_template_save);

        if (update)
        {
            messageEdit.setText(templates.get(position));
            messageEdit.setEnabled(false);
            // Starts from the raw length. For example, "a[b]\n" has 5 characters, three of them
            // counted twice, so len becomes 8.
            int len = messageEdit.length();
            // the characters that count twice in an SMS count twice here too, as when typing
            for (char c : templates.get(position).toCharArray())
            {
                if ("\n[]{}|^~\\".indexOf(c) >= 0)
                {
                    len++;
                }
            }
            // Up to 160 counted characters fit in one message; longer text is split into
            // 153-character parts, so 306 needs exactly 2 and 320 needs 320 / 153 + 1 = 3.
            if (len <= 160)
            {
                counterView.setText(len + " : 1 SMS Message(s)");
            }
            else
            {
                if (len % 153 == 0)
                {
                    counterView.setText(len + " : " + (len / 153) + " SMS Message(s)");

                }
                else
                {
                    counterView.setText(len + " : " + ((len / 153) + 1) + " SMS Message(s)");
                }
            }
            ((TextView) dialog.findViewById(R.id.tv_add_template_counter)).setText("# " + (position + 1));
            ((ImageButton) dialog.findViewById(R.id.imgbtn_add_template_cancel)).setImageResource(R.drawable.ic_remove);
            save.setImageResource(R.drawable.edit);
        }
        else
        {
            TextView tv = dialog.findViewById(R.id.tv_add_template_counter);
            // A new template is appended, so it gets the number after the last one.
            tv.setText("# " + (templates.size() + 1));
        }

        dialog.findViewById(R.id.imgbtn_add_template_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Blank text closes the dialog at once; any other text needs confirmation first.
                if (messageEdit.getText().toString().trim().length() > 0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                    builder.setMessage("Are you sure?");
                    // This button only closes the prompt and leaves the template dialog open.
                    builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setNegativeButton("Discard", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // A disabled field means the dialog still shows an existing template
                            // unedited, so Discard deletes it. Once edit mode is on, or for a new
                            // template, Discard only drops the typed text.
                            if (!messageEdit.isEnabled())
                            {
                                // The returned cursor is read for the log and closed right away.
                                Cursor c = database.deleteTemplate(database, templates.get(position));
                                Log.d("OPLP", "Deleting " + c.getCount());
                                c.close();
                                // Removes by value, that is, the first string equal to the one at
                                // position; the save handler never adds a text already in the
                                // list.
                                templates.remove(templates.get(position));
                                adapter.notifyDataSetChanged();
                            }

                            dialogInterface.dismiss();
                            dialog.dismiss();
                        }
                    });
                    builder.create();
                    builder.show();
                }
                else
                {
                    dialog.dismiss();
                }


            }
        });


        dialog.findViewById(R.id.imgbtn_add_template_save).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // In view mode the first press only unlocks the field and swaps both icons; saving
                // needs a second press.
                if (!messageEdit.isEnabled())
                {
                    messageEdit.setEnabled(true);
                    ((ImageButton) dialog.findViewById(R.id.imgbtn_add_template_cancel)).setImageResource(R.drawable.ic_cancel);
                    ((ImageButton) dialog.findViewById(R.id.imgbtn_add_template_save)).setImageResource(R.drawable.ic_check);
                }
                else if (messageEdit.getText().toString().trim().length() > 0)
                {
                    if (!messageEdit.getText().toString().isEmpty())
                    {
                        // Text equal to an existing template, including unchanged text in edit
                        // mode, is not written, but the dialog still closes.
                        if (!templates.contains(messageEdit.getText().toString()))
                        {
                            if (update)
                            {
                                // The row is matched by its old text. The list entry at the same
                                // position is replaced, so the order stays the same.
                                database.updateTemplate(database, messageEdit.getText().toString(), templates.get(position));
                                templates.set(position, messageEdit.getText().toString());

                            }
                            else
                            {
                                // New templates go to the end of the list, which matches the
                                // number shown in the dialog.
                                templates.add(messageEdit.getText().toString());
                                database.insertTemplate(database, messageEdit.getText().toString());
                            }
                            adapter.notifyDataSetChanged();
                        }
                        dialog.dismiss();
                    }
                }
                else
                {
                    Toast.makeText(context, "Please write a message to create a template", Toast.LENGTH_LONG).show();
                }

            }
        });


        messageEdit.addTextChangedListener(new TextWatcher()
        {
            // Weighted length of the current text, recomputed from scratch on every change.
            int characterCount = 0;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                characterCount = messageEdit.length();
                if (characterCount > 0)
                {
                    String s = messageEdit.getText().toString();
                    // countChars has keys only for characters that occur, so each map.get below is
                    // guarded by contains; unboxing the null for a missing key would throw.
                    Map<Character, Integer> map = countChars(s);

                    // these characters count twice in an SMS
                    if (s.contains("\n"))
                    {
                        characterCount += map.get('\n');
                    }
                    if (s.contains("["))
                    {
                        characterCount += map.get('[');
                    }
                    if (s.contains("]"))
                    {
                        characterCount += map.get(']');
                    }
                    if (s.contains("{"))
                    {
                        characterCount += map.get('{');
                    }
                    if (s.contains("}"))
                    {
                        characterCount += map.get('}');
                    }
                    if (s.contains("|"))
                    {
                        characterCount += map.get('|');
                    }
                    if (s.contains("^"))
                    {
                        characterCount += map.get('^');
                    }
                    if (s.contains("~"))
                    {
                        characterCount += map.get('~');
                    }
                    if (s.contains("\\"))
                    {
                        characterCount += map.get('\\');
                    }
                    // Caps the raw length so that raw length plus the doubled extras stays within
                    // 765 (5 × 153). For example, with 4 doubled characters the extra is 4 and the
                    // limit becomes 761 raw characters.
                    messageEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(765 - (characterCount - messageEdit.length()))});
                    if (characterCount <= 160)
                    {
                        counterView.setText(characterCount + " : 1 SMS Message(s)");
                    }
                    else
                    {
                        if (characterCount % 153 == 0)
                        {
                            counterView.setText(characterCount + " : " + (characterCount / 153) + " SMS Message(s)");

                        }
                        else
                        {
                            counterView.setText(characterCount + " : " + ((characterCount / 153) + 1) + " SMS Message(s)");
                        }
                    }
                }
                else
                {
                    // Empty text shows no counter rather than "0 : 1".
                    counterView.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });
        dialog.show();
    }

    /**
     * Counts how often each character occurs. For "a[[b" it returns a=1, [=2, b=1, and null gives
     * an empty map.
     */
    public static Map<Character, Integer> countChars(String s)
    {
        Map<Character, Integer> checkValues = new HashMap<Character, Integer>();

        if (s != null)
        {
            for (char c : s.toCharArray())
            {
                Character ch = c;

                Integer val = checkValues.get(ch);
                if (val != null)
                {
                    checkValues.put(ch, val + 1);
                }
                else
                {
                    checkValues.put(ch, 1);
                }
            }
        }

        return checkValues;
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Closes the cursor left by the last onResume and then the helper; a new view gets a new
        // helper in onCreateView.
        cursor.close();
        database.close();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The list is filled again from a fresh query on each call; column 1 holds the template
        // text.
        templates.clear();
        // The previous cursor, from onCreateView or the last onResume, is closed before it is
        // replaced.
        cursor.close();
        cursor = database.getTemplates(database);
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            do
            {
                templates.add(cursor.getString(1));

            }
            while (cursor.moveToNext());
        }
        // The placeholder text is hidden once any template exists.
        if (templates.size() > 0)
        {
            rootView.findViewById(R.id.tv_template_msg).setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }
}
