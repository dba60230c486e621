/*
 * Loads every stored client configuration row, shows the client names in a plain list, and passes
 * the tapped client's id and name to FactoryChooseBatch. The names list is built in the same order
 * as clients, which is what lets a tap position index straight back into the row list.
 */
package com.melretia.factory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lelibrary.androidlelibrary.localization.Language;
import com.lelibrary.androidlelibrary.sqlite.SqLiteClientConfigModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the clients (bottlers) received at login; a tap opens the batch choice for that client.
 */
public class FactoryChooseBottler extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Kept after onCreate so that onItemClick can map a tapped position back to its row. Positions
     * match clientNames one for one.
     */
    private List<SqLiteClientConfigModel> clients = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory_choose_bottler);
        setTitle(Language.getInstance().get("FrigoChooseClient", "Choose Client"));

        clients = new SqLiteClientConfigModel().list(this);
        List<String> clientNames = new ArrayList<>();
        for (SqLiteClientConfigModel client : clients) {
            clientNames.add(client.getClientName());
        }
        ListView lvClients = findViewById(R.id.lvClients);
        lvClients.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, clientNames));
        lvClients.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, FactoryChooseBatch.class);
        intent.putExtra("key_client_id", clients.get(position).getClientId());
        intent.putExtra("key_client_name", clients.get(position).getClientName());
        // This screen is not finished, so back from the batch screen returns to this list.
        startActivity(intent);
    }
}
