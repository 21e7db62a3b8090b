package cn.lantaria.mobile;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPClient {
	/**
	 * Sends th as one datagram through ds, resolving address on each call. It does nothing when th
	 * or ds is null. I/O errors are printed, not thrown, and the result is always null.
	 */
	public static String SendUDP(String th, String address, Integer port,DatagramSocket ds) {
		DatagramSocket socket;
		System.out.println("RRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRR");
		if (th != null && ds != null) {
			try {
				System.out.println(th);
				socket = ds;
				byte[] b = th.getBytes();
				DatagramPacket datap = new DatagramPacket(b, b.length,
						InetAddress.getByName(address), port);
				socket.send(datap);

				System.out.println("LatLng()__IP:" + socket.getLocalAddress());

				System.out.println("LatLng()__Port:" + socket.getLocalPort());
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 

		}
		return null;
	}
}
