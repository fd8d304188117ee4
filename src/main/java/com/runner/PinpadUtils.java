/*
 * TCP client for a pinpad that talks in lines and ends each message with a line containing
 * 999-999. connection opens the socket, and verifyConnection builds the reader and writer and
 * sends a handshake. sendMessage and awaitingResponse then share those streams, so they need a
 * prior successful connection. Replies are returned as strings to execute or, for
 * awaitingResponse, passed to a JavaScript function in the web view.
 */
package com.runner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;

public class PinpadUtils {
	private Socket clientSocket = null;
	private PrintWriter out = null;
	private BufferedReader in = null;
	private String onSuccessFunc;
	private String onErrorFunc;
	private boolean isFinished = false;

	/**
	 * Returns the action's own string result, the exception message on failure, NO_RESULT for
	 * awaitingResponse, or a not-found message for any other action.
	 */
	public String execute(String action, JSONArray args) {
		if (action.equals("connection")){
			try {
				return connection(args.getString(0), Integer.parseInt(args.getString(1)));
			}catch (Exception e){
				e.printStackTrace();
				return e.getMessage();
			}
		}
		else if (action.equals("verifyConnection")){
			try {
				return verifyConnection();
			}catch (Exception e){
				e.printStackTrace();
				return e.getMessage();
			}
		}
		else if (action.equals("disConnect")){
			try {
				return disConnect();
			}catch (Exception e){
				e.printStackTrace();
				return e.getMessage();
			}
		}
		else if (action.equals("sendMessage")){
			try {
				return sendMessage(args.getString(0));
			}catch (Exception e){
				e.printStackTrace();
				return e.getMessage();
			}
		}
		else if (action.equals("awaitingResponse")){
			try {
				this.onSuccessFunc = args.getString(0);
				this.onErrorFunc = args.getString(1);

				awaitingResponse();

				return "NO_RESULT";
			}catch (Exception e){
				e.printStackTrace();
				return e.getMessage();
			}
		}else{
			return "Action '" + action + "' not found!";
		}
	}

	public String connection(String ip, int port){
		try{
			// A socket that is still open and connected is reused; isClosed is checked because
			// isConnected stays true after close.
			if(this.clientSocket == null || this.clientSocket.isClosed() || !this.clientSocket.isConnected()) {
				this.clientSocket = new Socket();
				// The connect times out after 1000 ms; the resulting IOException closes the socket
				// and returns 0.
				this.clientSocket.connect(new InetSocketAddress(ip,port), 1000);
			}
			return verifyConnection();
		} catch (IOException e) {
			disConnect();
			return "0";
		}
	}

	public String verifyConnection(){
		String retorno = "0";

		try{
			// Before any connection the socket is still null, and the answer is "0".
			if(this.clientSocket != null && this.clientSocket.isConnected()){
				// Every verify wraps the socket streams in a new autoflushing writer and reader,
				// so println sends at once.
				this.out = new PrintWriter(this.clientSocket.getOutputStream(), true);
				this.in = new BufferedReader(new InputStreamReader(this.clientSocket.getInputStream()));

				if(verifyClient20())
					retorno = "1";
			}
		} catch (IOException e) {
		}

		return retorno;
	}

	public String disConnect(){
		try {
			if(this.clientSocket != null)
				this.clientSocket.close();
			return "1";
		} catch (IOException e) {
			return "0";
		}
	}

	public boolean verifyClient20(){
		// The handshake is three lines joined by CRLF; println ends the last one, whose 999-999
		// key ends the message.
		String verificaGp = new String();
        verificaGp += "000-000 = ATV\r\n";
        verificaGp += "001-000 = 1\r\n";
        verificaGp += "999-999 = 0";
		// sendMessage returns "" on I/O error, so an empty reply fails the check.
		if(sendMessage(verificaGp).isEmpty()){
			return false;
		}
		return true;
	}

	public String sendMessage(String message){
		String mensagemGP = "";

		try {
			// out and in must already be set by verifyConnection.
			this.out.println(message);
			String inputLine = this.in.readLine();

			mensagemGP = this.readResponse(inputLine);
		} catch (IOException e) {
            System.out.println(e.getMessage());
			disConnect();
			return "";
		}

		return mensagemGP;
	}

	/**
	 * Splits on '=' only, so keys keep their spaces. In 'a=b=c', parametro 'b' gives 'c', and in
	 * '000-000 = ATV' the key is '000-000 ' with a trailing space.
	 */
	public String verificaPagamentoFinalizado(String parametro, String returnTXT){

		String[] divideReturn = returnTXT.split("=");
		for (int i = 0; i < divideReturn.length; i++) {

			// A parameter that is the last piece after splitting on "=" has no value.
			if (divideReturn[i].equals(parametro) && i + 1 < divideReturn.length) {
				return divideReturn[i+1];
			}
		}

		return "";
	}

	/**
	 * Joins lines with "|" until one contains "999-999". The trailing "|" is removed; an immediate
	 * null input (the pinpad hung up) throws IOException.
	 */
	public String readResponse(String inputLine) throws IOException {
		// Example: the lines '000-000 = ATV' then '999-999 = 0' give '000-000 = ATV|999-999 = 0'.
		// If the stream ends before the marker, the lines read so far are returned.
		String mensagemGP = "";

		if(inputLine == null)
			throw new IOException("The pinpad closed the connection");

		// Collects lines until the end-of-message marker arrives
		while (inputLine != null) {
			mensagemGP += inputLine + "|";

			if(mensagemGP.indexOf("999-999") == -1){
				inputLine = this.in.readLine();
			}else{
				inputLine = null;
			}
		}

		return mensagemGP.substring(0,mensagemGP.length() - 1);
	}

	public void awaitingResponse(){

		String inputLine = null;
		String script;

		try {
			// Blocks on the socket, skipping empty lines, until a non-empty line arrives; end of
			// stream means the pinpad hung up, which ends the connection and the wait.
			while(inputLine == null || inputLine.isEmpty()){
				inputLine = this.in.readLine();
				if(inputLine == null){
					this.clientSocket.close();
					throw new IOException("The pinpad closed the connection");
				}
			}

            // Line breaks and double quotes are stripped because the text is placed inside a
            // JavaScript string below.
            inputLine = this.readResponse(inputLine).replaceAll("\r", "").replaceAll("\n", "").replaceAll("\"", "");

            inputLine = new String(inputLine.getBytes(), "ISO-8859-1");

            script = "eval(\"" + this.onSuccessFunc + "\").apply(window, ['" + inputLine + "'])";
		} catch (IOException e1) {
			script = "eval(\"" + this.onErrorFunc + "\")";
		}
		// The success script and the error script both run through this same call.
		app.executeJsOnWebView("javascript:" + script);

	}

	public boolean isSynch(String arg0){
		return true;
	}

}
