/*
 * Edits a host's environment variables, stored in SshProperties as a JSON object mapping names to
 * string values, and lists them in a RecyclerView. Every change ends in setVariables: add, update
 * and remove build a list, serialize it through a map to JSON, and setVariables writes that JSON
 * to the properties and refills the list the adapter shares. Adding and editing happen in a
 * VariableEditFragment pushed onto the back stack, with AddVariableListener or
 * UpdateVariableListener attached. Only a premium account with premium available gets the add
 * action; others get the onboarding listener. setConfig and setFragmentManager must be called
 * before any of this runs.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.variables.VariableEditFragment;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EnvironmentVariablesEditorLayout extends LinearLayout {
    /**
     * One Gson instance is shared by all instances and the static parseVariables.
     */
    private static Gson gson = new Gson();

    /**
     * The adapter holds the outer view's list object itself, so the outer code changes it in place
     * and then calls notifyDataSetChanged.
     */
    static class VariablesAdapter extends RecyclerView.Adapter {
        private List<Pair<String, String>> variables;
        private OnVariableClickListener variableClickListener;
        private OnVariableDeleteListener deleteClickListener;

        static class VariableViewHolder extends RecyclerView.ViewHolder {
            TextView variableText;
            View closeButton;

            VariableViewHolder(View itemView) {
                super(itemView);
                variableText = itemView.findViewById(R.id.text1);
                closeButton = itemView.findViewById(R.id.close_button);
            }
        }

        interface OnVariableClickListener {
            void onVariableClick(int position);
        }

        interface OnVariableDeleteListener {
            void onVariableDeleteClick(int position);
        }

        VariablesAdapter(List<Pair<String, String>> variables, OnVariableClickListener variableClickListener, OnVariableDeleteListener deleteClickListener) {
            this.variables = variables;
            this.variableClickListener = variableClickListener;
            this.deleteClickListener = deleteClickListener;
            // Stable ids come from getItemId below; they let the animator match rows across the
            // full refresh that notifyDataSetChanged triggers.
            setHasStableIds(true);
        }

        /**
         * Both click callbacks pass the position captured when the row was bound; after
         * detachListeners they do nothing.
         */
        void onDeleteClicked(int position, View v) {
            if (deleteClickListener != null) {
                deleteClickListener.onVariableDeleteClick(position);
            }
        }

        void onVariableClicked(int position, View v) {
            if (variableClickListener != null) {
                variableClickListener.onVariableClick(position);
            }
        }

        public VariableViewHolder onCreateVariableViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.variable_list_item, parent, false);
            return new VariableViewHolder(view);
        }

        void detachListeners() {
            variableClickListener = null;
            deleteClickListener = null;
        }

        /**
         * Each bind creates new listeners fixed to this position; this works because every list
         * change ends in notifyDataSetChanged, which rebinds rows with their current positions.
         * Example: name FOO with value bar is shown as "FOO = bar".
         */
        public void onBindVariableViewHolder(VariableViewHolder holder, int position) {
            Pair<String,String> variable = variables.get(position);
            holder.variableText.setText(String.format(Locale.getDefault(), "%s = %s", variable.first, variable.second));
            holder.variableText.setOnClickListener(new VariableItemClickListener(this, position));
            holder.closeButton.setOnClickListener(new VariableDeleteClickListener(this, position));
        }

        @Override
        public int getItemCount() {
            return variables.size();
        }

        /**
         * The id is the hash of the name followed by the value, so it changes whenever either part
         * changes.
         */
        @Override
        public long getItemId(int position) {
            Pair<String,String> variable = variables.get(position);
            return (variable.first + variable.second).hashCode();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            onBindVariableViewHolder((VariableViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return onCreateVariableViewHolder(parent, viewType);
        }
    }

    private final Context context;
    private SshProperties sshProperties;
    private TextView premiumTitle;
    private List<Pair<String, String>> variables;
    private VariablesAdapter variablesAdapter;
    private FragmentManager fragmentManager;

    /**
     * Returns a new list every time and never null: null input or an empty object gives an empty
     * list, and a parse failure prints its stack trace and also gives an empty list. Entries come
     * out in HashMap iteration order, not the order in the JSON.
     */
    @NonNull
    public static List<Pair<String, String>> parseVariables(String jsonText) {
        List<Pair<String, String>> variables = new ArrayList<>();
        try {
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            Map<String, String> vars = gson.fromJson(jsonText, type);
            if (vars != null && vars.size() > 0) {
                for (Map.Entry<String, String> entry : vars.entrySet()) {
                    variables.add(new Pair<>(entry.getKey(), entry.getValue()));
                }
            }
        } catch (IllegalStateException | JsonSyntaxException e) {
            e.printStackTrace();
        }

        return variables;
    }

    /**
     * Goes through a map, so a later pair with the same name replaces an earlier one. Example:
     * [(A,1),(A,2)] becomes {"A":"2"}.
     */
    private String serializeVariables(List<Pair<String, String>> variables) {
        Map<String,String> vars = new HashMap<>();
        for (Pair<String, String> variable : variables) {
            vars.put(variable.first, variable.second);
        }
        return gson.toJson(vars);
    }

    private void initViews() {
        LinearLayout view = (LinearLayout) LayoutInflater.from(this.getContext()).inflate(R.layout.env_variables_editor_item_layout, this);
        // The layout-transition calls need API 16 or later and assume the inflated layout has a
        // LayoutTransition, since getLayoutTransition returns null otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            view.getLayoutTransition().setDuration(200);
            view.getLayoutTransition().setInterpolator(LayoutTransition.CHANGING, new LinearInterpolator());
        }
        TextView addVariable = view.findViewById(R.id.add_new_env_variable);
        premiumTitle = view.findViewById(R.id.premium_title);
        RecyclerView variablesList = view.findViewById(R.id.variables_list);
        // This list object is shared with the adapter and must only be changed in place; replacing
        // it would leave the adapter showing the old list.
        variables = new ArrayList<>();
        variablesAdapter = new VariablesAdapter(variables, new VariableClickListener(this), new DeleteVariableListener(this));
        variablesList.setAdapter(variablesAdapter);
        variablesList.setItemAnimator(new DefaultItemAnimator());
        variablesList.setLayoutManager(new LinearLayoutManager(getContext()));

        if (AppSettings.getInstance().isPremiumAccount() && AppSettings.getInstance().isPremiumAvailable()) {
            premiumTitle.setVisibility(GONE);
            addVariable.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            addVariable.setOnClickListener(new AddVariableClickListener(this));
        } else {
            premiumTitle.setVisibility(VISIBLE);
            addVariable.setTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_inactive_text_color));
            addVariable.setOnClickListener(OnboardingClickListener.INSTANCE);
        }
    }

    /**
     * Positions at or past the end are ignored, for example when a row listener was bound before
     * the list shrank. The selected pair is passed to the editor as Gson JSON.
     */
    void openVariableEditor(int position) {
        if (position >= variables.size()) {
            return;
        }
        VariableEditFragment variableEditFragment = VariableEditFragment.newInstance(gson.toJson(variables.get(position)));
        variableEditFragment.setListener(new UpdateVariableListener(this, position));
        fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, variableEditFragment)
                .addToBackStack((String) null)
                .commit();
    }

    /**
     * Works on a new list parsed from the stored JSON, then saves through setVariables; a null
     * result from the editor changes nothing. Renaming an entry to a name already present merges
     * the two when the list is serialized.
     */
    void updateVariable(int pos, Pair variable) {
        if (variable != null) {
            List<Pair<String,String>> vars = getEnvironmentVariablesList();
            vars.set(pos, variable);
            setVariables(serializeVariables(vars));
        }
    }

    /**
     * Adding a name that already exists replaces that entry's value instead of adding a row,
     * because serialization goes through a map.
     */
    void addVariable(Pair variable) {
        if (variable != null) {
            List<Pair<String,String>> vars = getEnvironmentVariablesList();
            vars.add(variable);
            setVariables(serializeVariables(vars));
        }
    }

    static void openOnboarding(View view) {
        Activity activity = (Activity) view.getContext();
        OnboardingActivity.start(activity, 107);
    }

    private void openAddVariableDialog() {
        VariableEditFragment variableEditFragment = new VariableEditFragment();
        variableEditFragment.setListener(new AddVariableListener(this));
        fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, variableEditFragment)
                .addToBackStack((String) null)
                .commit();
    }

    /**
     * Unlike add and update, this removes the entry from the shared list directly before saving;
     * setVariables then clears that same list and refills it from the new JSON.
     */
    void removeVariable(int position) {
        variables.remove(position);
        setVariables(serializeVariables(variables));
    }

    void onAddClick(View v) {
        openAddVariableDialog();
    }

    @NonNull
    private List<Pair<String, String>> getEnvironmentVariablesList() {
        return parseVariables(sshProperties.getEnvironmentVariables());
    }

    public EnvironmentVariablesEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public EnvironmentVariablesEditorLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public EnvironmentVariablesEditorLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Clears the adapter's callbacks so that clicks after detachment no longer reach this view.
     */
    @Override
    protected void onDetachedFromWindow() {
        variablesAdapter.detachListeners();
        super.onDetachedFromWindow();
    }

    public void setConfig(SshProperties sshProperties) {
        this.sshProperties = sshProperties;
    }

    /**
     * The properties are written first; the shared list is then cleared and refilled in place, so
     * the adapter sees the new contents when notifyDataSetChanged runs. Example: the value
     * {"A":"1"} leaves one row showing "A = 1".
     */
    public void setVariables(String value) {
        sshProperties.setEnvironmentVariables(value);
        variables.clear();
        variables.addAll(parseVariables(value));
        variablesAdapter.notifyDataSetChanged();
    }
}
