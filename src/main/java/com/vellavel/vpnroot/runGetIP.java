/*
 * Reads the address of the ppp100 interface from netcfg output in an sh process and stores it
 * under ip_ppp0 in the app preferences. Each netcfg line is split into fields, and only a line
 * whose second field is UP and whose first field contains ppp100 is used. An echoed marker ends
 * the read loop, and the stored value is written only when such a line is found.
 */
package com.vellavel.vpnroot;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class runGetIP extends Thread {

	private final Context mycontext;
	private final Boolean debug = false;
	public runGetIP(Context mycontext)
	{
		this.mycontext=mycontext;
	}

	public void run()
	{
		SharedPreferences prefs = new ObscuredSharedPreferences(this.mycontext, this.mycontext.getSharedPreferences("vpnroot.cfg",Context.MODE_PRIVATE));

		try
		{
			if(debug) {	System.out.println("VpnRoot: incercam sa aflam ip de la ppp");}

			ProcessBuilder SuProc = new ProcessBuilder("sh");
			Process suProcess = SuProc.start();
			DataOutputStream dos= new DataOutputStream(suProcess.getOutputStream());
			DataInputStream in = new DataInputStream(suProcess.getInputStream());

			dos.writeBytes("netcfg\n");
			// The marker line tells the loop where netcfg output ends, since the shell stays open
			// until exit is sent.
			dos.writeBytes("echo \"###329832dsadka2372832jlsaj###\"\n");
			dos.flush();

			String line;
			//read netcfg output until the end marker
			while((line=in.readLine())!=null && !line.contains("###329832dsadka2372832jlsaj###"))
			{
				String[] fields=line.replaceAll("( )+","|").split("\\|");
				if(fields[1].equals("UP")) {
					String[] address = fields[2].split("/");
					if(fields[0].contains("ppp100")){
						if(debug) {System.out.println("VpnRoot : IP="+ address[0]);}
						prefs.edit().putString("ip_ppp0",address[0]).commit();
					}
				}
			}
			dos.writeBytes("exit\n");
			dos.flush();
			dos.close();
			suProcess.waitFor();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

};
