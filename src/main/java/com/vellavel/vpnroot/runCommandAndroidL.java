/*
 * Runs a caller-built command on its own thread from a su or sh process by handing it to a nested
 * su call in the system SELinux context. Nothing the command prints is read; the thread just
 * writes the nested call and exit, closes stdin and waits for the process to end.
 */
package com.vellavel.vpnroot;

import android.util.Log;

import java.io.DataOutputStream;

class runCommandAndroidL extends Thread {

	private final StringBuffer command;
	private final int type;
	private Process suProcess;
	private Boolean debug=false;

	public runCommandAndroidL(StringBuffer cmd, int type) {
		this.command = cmd;
		this.type = type;
	}

	public void run() {
		try {
			if (debug) {
				System.out.println("VpnRoot - Incercam sa executam android L" + this.command.toString().replace("\n", "|"));
			}
			ProcessBuilder SuProc = new ProcessBuilder("su");
			if (this.type == 0)
				SuProc = new ProcessBuilder("su");
			if (this.type == 1)
				SuProc = new ProcessBuilder("sh");

			try {
				suProcess = SuProc.start();
			} catch (Exception e) {
				e.printStackTrace();
			}

			DataOutputStream dos = new DataOutputStream(suProcess.getOutputStream());

			//run the command in the system SELinux context
			dos.writeBytes("su -cn u:r:system:s0 -c \"" + this.command.toString()+ " \"");

			dos.flush();

			dos.writeBytes("exit \n");
			dos.flush();
			dos.close();
			suProcess.waitFor();

		} catch (Exception ex) {
			Log.d("runCommand", "problems starting shell " + ex.toString());
			ex.printStackTrace();
		}

	}

	@Override
	protected void finalize() throws Throwable {
		this.interrupt();
		super.finalize();
	}

	;
}
