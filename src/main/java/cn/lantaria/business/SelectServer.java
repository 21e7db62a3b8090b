/*
 * Lets the user pick one server from a JSON string passed in the "selectServer" extra. The array
 * under "selectedServer" becomes a plain list of server names. Tapping a row returns that server's
 * name, address and id under result code 1. Back finishes without a result, and the layout's
 * refresh button is hidden.
 */
package cn.lantaria.business;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import cn.lantaria.R;
import cn.lantaria.ServiceAcitvity;
import cn.lantaria.pojo.Server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectServer extends Activity {

    private ListView listView = null;
    private Button btnRefresh = null;
    private Button btnBack = null;
    /**
     * Parsed servers in row order; the tapped position indexes into it.
     */
    private List<Server> selectServer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_service_listview);

        this.listView = (ListView) this.findViewById(R.id.listView_service);
        this.btnRefresh = (Button) this.findViewById(R.id.button_refresh);
        this.btnBack = (Button) this.findViewById(R.id.back);
        // INVISIBLE hides the button but keeps its space in the layout.
        this.btnRefresh.setVisibility(View.INVISIBLE);
        this.btnBack.setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                SelectServer.this.finish();
            }
        });

        String sel = super.getIntent().getStringExtra("selectServer");
        // Never null: a missing or bad extra gives an empty list and an empty screen.
        this.selectServer = SelectServer.parseResult(sel);
        String[] items = new String[this.selectServer.size()];
        for (int i = 0; i < this.selectServer.size(); i++) {
            items[i] = this.selectServer.get(i).getName();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
        this.listView.setAdapter(adapter);

        listView.setOnItemClickListener(new OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The intent only carries data back through setResult; nothing is started with it.
                Intent intent = new Intent(SelectServer.this, ServiceAcitvity.class);
                Server s = SelectServer.this.selectServer.get(position);
                intent.putExtra("name", s.getName());
                intent.putExtra("address", s.getAddress());
                intent.putExtra("id", s.getId());
                SelectServer.this.setResult(1, intent);
                SelectServer.this.finish();
            }
        });
    }

    /**
     * Reads the "selectedServer" array; a null or unparsable string, or a missing key, gives an
     * empty list. An element lacking address, name or an int id is logged and skipped, so later
     * servers move up: three elements with the second missing its id give two servers.
     */
    private static List<Server> parseResult(String json) {
        List<Server> all = new ArrayList<Server>();
        JSONArray array = null;
        try {
            array = new JSONObject(json).getJSONArray("selectedServer");
        } catch (Exception e) {
        }
        // The null check covers the case where the array could not be read.
        for (int i = 0; array != null && i < array.length(); i++) {
            Server server = new Server();
            try {
                JSONObject obj = array.getJSONObject(i);
                server.setAddress(obj.getString("address"));
                server.setName(obj.getString("name"));
                server.setId(obj.getInt("id"));
                all.add(server);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return all;
    }
}
