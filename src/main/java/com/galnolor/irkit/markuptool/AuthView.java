/*
 * Builds a logon form that reads a server, user name and password, checks them in a fixed order
 * and then runs a background loader that logs on and fetches project info. The button and the
 * keyboard's Done action both go through one listener, and that listener starts the checks. On the
 * main thread the result either goes to the registered listener or turns into an alert. The loader
 * holds the view only weakly, so a view that is gone by then is skipped.
 */
package com.galnolor.irkit.markuptool;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public class AuthView extends RelativeLayout {
    private final Context context;
    private final EditText serverView;
    private final EditText userView;
    private final EditText passwdView;
    private final TextView alertView;

    /**
     * All three fields are trimmed, so a field holding only spaces counts as empty and fails its
     * check.
     */
    private final OnAtomicClickListener listener = new OnAtomicClickListener() {
        @Override
        public void onSafeClick(View v) {
            handleConnection(serverView.getText().toString().trim()
                    , userView.getText().toString().trim()
                    , passwdView.getText().toString().trim());
        }
    };
    private OnAuthorizationListener authListener;

    public AuthView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_auth, this, true);
        this.context = context;

        serverView = findViewById(R.id.etHost);
        userView = findViewById(R.id.etUsername);
        passwdView = findViewById(R.id.etPassword);
        alertView = findViewById(R.id.tvAlert);

        EditCleanupListener.set(serverView);
        EditCleanupListener.set(userView);
        EditCleanupListener.set(passwdView);

        // Done on the password keyboard submits like the logon button; onSafeClick never reads its
        // view argument, so the null passed here is not used. Other actions return false so the
        // default handling still runs.
        passwdView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    listener.onClick(null);
                    return true;
                } else return false;
            }
        });
        findViewById(R.id.btnLogon).setOnClickListener(listener);
    }

    public void setOnAuthorizationListener(OnAuthorizationListener authListener) {
        this.authListener = authListener;
    }

    private void handleConnection(String server, String user, String passwd) {
        // The alert is hidden first so a message from an earlier attempt does not stay when the
        // new checks pass.
        alertView.setVisibility(GONE);
        // Checks stop at the first failure, so only one message shows: server, then user, then
        // password, then network. A new loader is created for each attempt that passes.
        if (server.isEmpty()) {
            warningMessage(R.string.auth_invalid_server);
        } else if (user.isEmpty()) {
            warningMessage(R.string.auth_invalid_user);
        } else if (passwd.isEmpty()) {
            warningMessage(R.string.auth_invalid_passwd);
        } else if (!ProjectsManager.isNetworkConnected(context)) {
            warningMessage(R.string.auth_invalid_network);
        } else new MainLoader(this, server, user, passwd).execute();
    }

    private void warningMessage(int resid) {
        alertView.setVisibility(VISIBLE);
        alertView.setText(resid);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /**
     * If the view has been collected, doInBackground returns null and onPostExecute skips the
     * view, but the parent's onPostExecute still runs.
     */
    private static class MainLoader extends DataLoader<ProjectsInfo> {
        private final ProjectsManager pm;
        private final WeakReference<AuthView> ref;

        private MainLoader(AuthView aview, String server, String user, String passwd) {
            super(aview.context);
            // For example, "host:21" becomes ["host", "21"], while a server with no colon gives a
            // one-element array.
            this.pm = new ProjectsManager(aview.context, server.split(":"), user, passwd);
            this.ref = new WeakReference<>(aview);
        }

        @Override
        protected ProjectsInfo doInBackground() {
            AuthView aview = ref.get();
            return aview != null ? aview.execute(pm) : null;
        }

        @Override
        protected void onPostExecute(ProjectsInfo result) {
            AuthView aview = ref.get();
            if (aview != null) aview.afterExecute(result, pm);
            super.onPostExecute(result);
        }
    }

    private ProjectsInfo execute(ProjectsManager pm) {
        HashSet<String> ftpProjectNames = new HashSet<>();
        // Project info is fetched only after a successful logon, using the project names that
        // logon filled in. A failed logon returns null.
        return (pm.ftpLogon(ftpProjectNames)) ? pm.projectsInfo(ftpProjectNames) : null;
    }

    /**
     * A null result means the logon failed or no project info came back. Connection info is saved
     * only on success, before the listener is told.
     */
    private void afterExecute(ProjectsInfo result, ProjectsManager pm) {
        if (result != null) {
            hideKeyboard();
            pm.saveConnectionInfo();
            if (authListener != null) {
                authListener.onSuccessQuit(result);
            }
        } else {
            warningMessage(R.string.auth_unavailable);
        }
    }

    /**
     * Called on the main thread with the fetched info after a successful logon.
     */
    public interface OnAuthorizationListener {
        void onSuccessQuit(ProjectsInfo info);
    }
}
