/*
 * Backs a list view with accounts, showing one TextView line per account with its email and
 * server. Callers refill it with clear and add and then call notifyChanged, because add and clear
 * do not tell the view themselves.
 */
package com.pelvarix.familycloudseafile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvarix.familycloudseafile.account.Account;

import java.util.ArrayList;

/**
 * The accounts, one line each (email on server).
 */
public class AccountAdapter extends BaseAdapter {
    private ArrayList<Account> items = new ArrayList<Account>();
    private Context context;

    public AccountAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Account getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids move when the list is refilled in another order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a TextView; otherwise a new one is made.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        Account account = items.get(position);
        view.setText(account.email + " " + account.getServer());
        return view;
    }

    public void clear() {
        items.clear();
    }

    public void add(Account account) {
        items.add(account);
    }

    public void notifyChanged() {
        notifyDataSetChanged();
    }
}
