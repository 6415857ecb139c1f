/*
 * Runs a caller-built script in a fresh su or sh process on its own thread and sends each line the
 * script prints to the debug log. The whole buffer is written in one go, so it must carry its own
 * newlines. Reading stops only at end of stream, which comes when the shell closes its output, so
 * the thread ends only after the script has ended the shell.
 */
package com.vellavel.vpnroot;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class runCommand extends Thread {

	private final StringBuffer command;
	/**
	 * 0 selects su, 1 selects sh; any other value keeps the default su.
	 */
	private final int type;
	private Process suProcess;
	private Boolean debug=false;

	public  runCommand(StringBuffer cmd,int type)
	{
		this.command=cmd;
		this.type=type;
	}

	public void run()
	{
		try {
			if (debug) {
				System.out.println("VpnRoot Incercam sa executam " +  this.command.toString().replace("\n","|"));
			}
			ProcessBuilder SuProc = new ProcessBuilder("su");
			if (this.type == 0) {
				SuProc = new ProcessBuilder("su");
			}
			if (this.type == 1) {
				SuProc = new ProcessBuilder("sh");
			}
			try {
				suProcess = SuProc.start();
			} catch (Exception e) {
				e.printStackTrace();
			}

			DataOutputStream dos = new DataOutputStream(suProcess.getOutputStream());
			DataInputStream in = new DataInputStream(suProcess.getInputStream());

			dos.writeBytes(this.command.toString());
			dos.flush();

			//log the output until the stream ends
			String line;

			// Draining stdout here keeps the shell from blocking on a full output pipe.
			while ((line = in.readLine()) != null) { Log.d("VpnRoot",line+"\n"); }

			dos.writeBytes("exit \n");
			dos.flush();
			dos.close();
			suProcess.waitFor();

		}
		catch (Exception ex)
		{
			Log.d("runCommand","problems starting shell "+ex.toString());
			ex.printStackTrace();
		}
	}


	@Override
	protected void  finalize()throws  Throwable
	{
		this.interrupt();
		super.finalize();
	}

};
