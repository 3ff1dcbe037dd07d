/*
 * Keeps static primary and backup server lists, filled once in the static initializer, and picks
 * hosts or addresses from them at random. randomHost and hostAt read plain host arrays.
 * pickAddress draws from host-and-port pools while avoiding a host whose first four characters
 * match a given one, and defaultAddress returns fixed named endpoints.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import java.util.ArrayList;
import java.util.Random;

public class ServerAddresses {
	public static class ServerAddress {
		public String host;
		public int port;
		
		public ServerAddress(String host, int port) {
			this.host = host;
			this.port = port;
		}
		
		@Override
		public String toString() {
			return host + ":" +port;
		}
	}
	private static final String primaryHosts[] = new String[] { "203.0.113.1", "203.0.113.2",  "203.0.113.3", };
	private static ArrayList<ServerAddress> primaryPool = new ArrayList<ServerAddress>(6);
	private static ServerAddress primaryAddress;

	/**
	 * One host appears twice in this array, so randomHost(true) returns it with probability 2 in
	 * 4.
	 */
	private static final String backupHosts[] = new String[] {"203.0.113.4", "203.0.113.5","203.0.113.6","203.0.113.5" };
	private static ArrayList<ServerAddress> backupPool = new ArrayList<ServerAddress>(3);
	private static ServerAddress backupAddress;

	private static Random random;

	static {
		initPrimaryPool();
		initBackupPool();
		random = new Random();
	}
	
	private static void initPrimaryPool() {
		primaryPool.add(new ServerAddress("203.0.113.7", 8085));
		primaryPool.add(new ServerAddress("203.0.113.8", 8085));
		primaryPool.add(new ServerAddress("203.0.113.9", 8085));
		primaryPool.add(new ServerAddress("203.0.113.10", 8085));
		primaryPool.add(new ServerAddress("203.0.113.11", 8085));
		primaryPool.add(new ServerAddress("203.0.113.12", 8085));
		primaryAddress = defaultPrimaryAddress();
	}
	
	private static void initBackupPool() {
		backupPool.add(new ServerAddress("203.0.113.13", 18085));
		backupPool.add(new ServerAddress("203.0.113.14", 18085));
		backupPool.add(new ServerAddress("203.0.113.15", 18085));
		backupAddress = defaultBackupAddress();
	}
	
	public static ServerAddress defaultPrimaryAddress()
	{
			return new ServerAddress("eval.speech-service.example", 8085);
	}
	
	public static ServerAddress defaultBackupAddress() {
			return new ServerAddress("cn-eval.speech-service.example", 18085);
	}
	
	public static String randomHost(boolean backup) {
		if (backup) {
			return backupHosts[random.nextInt(backupHosts.length)];
		} else {
			return primaryHosts[random.nextInt(primaryHosts.length)];
		}
	}
	
	/**
	 * n must be 0 to 2 for primary and 0 to 3 for backup, or ArrayIndexOutOfBoundsException is
	 * thrown.
	 */
	public static String hostAt(int n, boolean backup) {
		return backup ? backupHosts[n] : primaryHosts[n];
	}
	
	/**
	 * Retries random picks until the chosen host's first four characters after trimming differ
	 * from theOther's; a null theOther accepts the first pick. Callers must pass a theOther whose
	 * prefix differs from at least one pool entry, or the loop never ends. A theOther shorter than
	 * four characters throws StringIndexOutOfBoundsException.
	 */
	public static ServerAddress pickAddress(String theOther, boolean backup) {
		if(backup){
			while (true) {
				int i = random.nextInt(backupPool.size());
				if (theOther != null) {
					LogBuffer.ONE.d("BackupAddress", "try " + backupPool.get(i).host + " with " + theOther);
					if (backupPool.get(i).host.trim().substring(0, 4)
							.equals(theOther.trim().substring(0, 4))) {
						continue;
					}
				}
				return backupPool.get(i);
			}
		}else{
			while (true) {
				int i = random.nextInt(primaryPool.size());
				if (theOther != null) {
					LogBuffer.ONE.d("BackupAddress", "try " + primaryPool.get(i).host + " with " + theOther);
					if (primaryPool.get(i).host.trim().substring(0, 4)
							.equals(theOther.trim().substring(0, 4))) {
						continue;
					}
				}
				return primaryPool.get(i); 
			}
		}
		
		
	}
	
	public static ServerAddress defaultAddress(boolean backup) {
		return backup ? backupAddress : primaryAddress;
	}
	
	/**
	 * Returns 18085 for backup and 80 for primary, while the primary pool entries and default
	 * address use 8085.
	 */
	public static int portFor(boolean backup) {
			return backup ? 18085 : 80;
	}
}
