/*
 * Creates, edits or deletes one wifi rule inside the comma-separated "all_rules" preference that
 * NetChange reads. onCreate reads rule_id from the intent extras (-1 means a new rule), fills the
 * server spinner from the servernameN preferences and, when editing, splits the chosen rule to
 * prefill the fields. Save rebuilds the whole string, replacing or appending one entry. Delete
 * rebuilds it without that entry. Each button then finishes with RESULT_CANCELED and the extra
 * from_wifi_rules=1.
 */
package com.vellavel.vpnroot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class NewWifiRule extends Activity {
	private EditText etxtWifiName;
	private Spinner spin_wifi_rule_type;
	private Spinner spin_vpn_servers;
	private Button btnSave;
	private Button btnCancel;
	private Button btnDel;
	private ObscuredSharedPreferences prefs;
	private int nr_vpn_servers;
	/**
	 * Position of the edited rule within all_rules, or -1 when a new rule is being created.
	 */
	private int rule_id=-1;
	private String save_rules;
	private String[] all_rules;
	private String[] rule;
	private boolean isPro=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_new_wifi_rule);
		
		//we need to know if we edit a rule or this is new
		Bundle extras = getIntent().getExtras();
		  if (extras != null) {
		   rule_id = extras.getInt("rule_id"); 
		  }
			  
	
		prefs = new ObscuredSharedPreferences(this, this.getSharedPreferences("vpnroot.cfg", Context.MODE_PRIVATE));
		
		//check for pro version
        if (prefs.getString("isPro", "false").toString().equals("true")) {
        	isPro=true;
        } else {
        	 if (Utils.isProInstalled(getApplicationContext())) isPro=true;
        }
		
		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new btnSaveClick());		

		btnCancel = (Button) findViewById(R.id.btnCancel);		
		btnCancel.setOnClickListener(new btnCancelClick());
		
		btnDel = (Button) findViewById(R.id.btnDelete);
		btnDel.setOnClickListener(new btnDelClick());
		
		etxtWifiName = (EditText) findViewById(R.id.etxtWifiName);
		
		spin_wifi_rule_type = (Spinner) findViewById(R.id.wifi_rule_type);
		spin_vpn_servers=(Spinner) findViewById(R.id.vpn_servers);
		
		
		// Defaults to 5 servers, each named "Server i" if no name is stored. Spinner position p
		// stands for server p+1.
		nr_vpn_servers=prefs.getInt("nr_vpn_servers", 5);
		List<String> categories = new ArrayList<String>();
		for (int i=1;i<=nr_vpn_servers;i++){
			categories.add(prefs.getString("servername"+String.valueOf(i), "Server "+String.valueOf(i)));
		}
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);
        
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        // attaching data adapter to spinner
        spin_vpn_servers.setAdapter(dataAdapter);
        if (prefs.getString("all_rules", null)!=null) {
		     // all_rules stays null when no rules are saved, which the Save handler checks for.
		     all_rules=prefs.getString("all_rules", "").split(",");
		     if (rule_id!=-1) {
		    	 //we are in edit mode
		    	 rule=all_rules[rule_id].split(":");
		    	 //we will retrieve values
		    	 etxtWifiName.setText(rule[1]);
		    	 // Field 2 is the rule type's spinner position. Field 3 is the 1-based server,
		    	 // hence the -1: "0:Home:1:3" selects the second type and the third server.
		    	 spin_wifi_rule_type.setSelection(Integer.valueOf(rule[2]));
		    	 spin_vpn_servers.setSelection(Integer.valueOf(rule[3])-1);
		     }
        }
        
	}
		
	protected class btnCancelClick implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {    
        	Intent i = new Intent();
			i.putExtra("from_wifi_rules", 1);
			setResult(RESULT_CANCELED, i);
			finish();        
        }
	}
	
	protected class btnDelClick implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {   
        	
        	//only an existing rule can be deleted
    		if (rule_id!=-1) {
	        	//we clear up all and will resave all but not this one
	    		save_rules="";
				
				System.out.println("size of rules="+String.valueOf(all_rules.length));
				// With a single rule the key is removed entirely, so NetChange reads null rather
				// than an empty list.
				if (all_rules.length==1) {
					//we need to handle when we have only one rule
					all_rules=null;
					prefs.edit().remove("all_rules").commit(); 
					System.out.println("We clean all_rules");
				} else {
					for (int k=0; k<all_rules.length; k++)
					{	
						// Example: rules A,B,C with rule_id 1 give "A," after k=0, skip B, then
						// append C, producing "A,C".
						if (k!=rule_id) {
							save_rules=save_rules+all_rules[k];	
							if (k+1 != all_rules.length) save_rules=save_rules+",";
						}
						
						System.out.println("k="+String.valueOf(k)+"save_rules="+save_rules);
					}
					prefs.edit().putString("all_rules", save_rules).commit();        				
				}
			}
			Intent i = new Intent();
			i.putExtra("from_wifi_rules", 1);
			setResult(RESULT_CANCELED, i);
			finish();
		}
	}
	
	protected class btnSaveClick implements View.OnClickListener {        
	
		@Override 
	
		public void onClick(View arg0) {         
                // Colons and commas are removed because they separate fields and rules; "My:Net,1"
                // is saved as "MyNet1".
                String wifi_name=etxtWifiName.getText().toString().replace(":", "").replace(",", "");
                
                
                save_rules="";
       		 	int k=0;
       		 	if (all_rules!=null){
       		 		for (k=0; k<all_rules.length; k++)
       			 	{	
       				 	// The edited entry keeps its position k as its index, and its server is
       				 	// stored as the spinner position + 1.
       				 	if (k==rule_id) 
                         {
                            //the rule being edited
       				 		save_rules=save_rules+String.valueOf(k)+":"+wifi_name+":"+String.valueOf(spin_wifi_rule_type.getSelectedItemPosition())+":"+String.valueOf(spin_vpn_servers.getSelectedItemPosition()+1);
       				 	} else {
       					 	save_rules=save_rules+all_rules[k];
       				 	}
                        
       				 	// A separator follows every entry except the last, so three rules yield
       				 	// two commas.
       				 	if (k+1 != all_rules.length) save_rules=save_rules+",";
       				 	System.out.println("k="+String.valueOf(k)+"save_rules="+save_rules);
       			 	}
       		 	}
       		 			 				 	
       		 	//new rule - appended with index k
       		 	if (rule_id==-1) {
       		 		if (save_rules.equals("")) {
       		 			save_rules=String.valueOf(k)+":"+wifi_name+":"+String.valueOf(spin_wifi_rule_type.getSelectedItemPosition())+":"+String.valueOf(spin_vpn_servers.getSelectedItemPosition()+1);
       		 		} else {
       		 			save_rules=save_rules+","+String.valueOf(k)+":"+wifi_name+":"+String.valueOf(spin_wifi_rule_type.getSelectedItemPosition())+":"+String.valueOf(spin_vpn_servers.getSelectedItemPosition()+1);
       		 		}
       		 		
       		 	}
       		 		
         		// The whole list is overwritten in one commit.
         		prefs.edit().putString("all_rules", save_rules).commit();
         		 
                Intent i = new Intent();
                i.putExtra("from_wifi_rules", 1);
                setResult(RESULT_CANCELED, i);
                finish();
        }
	}	
}
