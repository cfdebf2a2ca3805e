/*
 * Talks to an ELM327 adapter over a Bluetooth RFCOMM socket or a TCP socket. A daemon thread
 * connects, runs the AT setup, checks that the car answers, then polls PIDs in a loop and writes
 * the decoded values into one shared ObdData that callers read through data(). Every request goes
 * through cmd under one lock, so readDtc and clearDtc can run from another thread without mixing
 * their replies with the polling. stop clears the run flag and closes the sockets.
 */
package br.com.garreria.autopainel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Fonte real: adaptador ELM327 via Bluetooth (SPP) ou Wi-Fi TCP.
 */
public class ElmObd implements ObdSource {
    private final ObdData d = new ObdData();
    /**
     * run is volatile so that stop, called on another thread, is seen by the polling loop.
     */
    private volatile boolean run; private Thread th;
    private final String btMac, host; private final int port;
    private BluetoothSocket bts; private Socket sock; private InputStream in; private OutputStream out;
    private final Object lock = new Object();

    private ElmObd(String btMac, String host, int port){this.btMac=btMac;this.host=host;this.port=port;}
    public static ElmObd bluetooth(String mac){return new ElmObd(mac,null,0);}
    public static ElmObd wifi(String host,int port){return new ElmObd(null,host,port);}
    @Override public ObdData data(){return d;}

    /**
     * Returns false and puts the exception message into d.status on any failure. TCP gets a 5 s
     * connect timeout and a 4 s read timeout.
     */
    private boolean open(){
        try{
            if(btMac!=null){
                BluetoothAdapter a=BluetoothAdapter.getDefaultAdapter();
                // Discovery is cancelled before connect because an ongoing scan slows down or
                // breaks RFCOMM connections.
                BluetoothDevice dev=a.getRemoteDevice(btMac); a.cancelDiscovery();
                bts=dev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                bts.connect(); in=bts.getInputStream(); out=bts.getOutputStream();
            }else{
                sock=new Socket(); sock.connect(new InetSocketAddress(host,port),5000);
                sock.setSoTimeout(4000); in=sock.getInputStream(); out=sock.getOutputStream();
            }
            return true;
        }catch(Exception e){d.status="Falha ao conectar: "+e.getMessage();return false;}
    }
    /**
     * Swallows close errors and nulls the streams, so any later cmd hits a NullPointerException
     * inside its try and returns "".
     */
    private void close(){ try{if(bts!=null)bts.close();}catch(Exception ignored){} try{if(sock!=null)sock.close();}catch(Exception ignored){}
        bts=null;sock=null;in=null;out=null;}

    // envia comando; le a resposta ate o '>' (prompt) ou timeout
    private String cmd(String c, int timeoutMs){
        // The lock pairs each command with its own reply; without it two threads could read each
        // other's bytes.
        synchronized(lock){
            try{
                while(in.available()>0) in.read();           // drena lixo antigo
                out.write((c+"\r").getBytes()); out.flush();
                StringBuilder sb=new StringBuilder(); long t=System.currentTimeMillis()+timeoutMs;
                while(System.currentTimeMillis()<t){
                    // The '>' prompt ends the reply and is not kept; if no prompt arrives,
                    // whatever was read before the deadline is returned.
                    if(in.available()>0){int ch=in.read(); if(ch=='>')break; if(ch>=0)sb.append((char)ch);}
                    else Thread.sleep(8);
                }
                return sb.toString().replace("\r"," ").replace("\n"," ").trim();
            }catch(Exception e){return "";}
        }
    }
    /**
     * "41 0C 1A F8" becomes "410C1AF8", so matching does not depend on adapter spacing or case.
     */
    private static String clean(String s){return s.replace(" ","").toUpperCase();}

    // Pede um PID (ex.: "0C") e devolve ate 4 bytes da resposta 41 XX... ou null
    private int[] pid(String p){
        String r=clean(cmd("01"+p,1500));
        // The reply echoes the mode plus 0x40 and the PID. For "410C1AF8", h is "1AF8" and v
        // becomes {26, 248}. A trailing odd hex digit is dropped.
        int i=r.indexOf("41"+p); if(i<0)return null;
        String h=r.substring(i+4); int n=h.length()/2; if(n<1)return null;
        int[] v=new int[Math.min(n,4)]; for(int k=0;k<v.length;k++){try{v[k]=Integer.parseInt(h.substring(2*k,2*k+2),16);}catch(Exception e){return null;}}
        return v;
    }
    @Override public void start(){
        run=true; d.status="Conectando...";
        th=new Thread(() -> {
            while(run){
                // A failed connection marks the source disconnected, waits 3 s and retries for as
                // long as run is true.
                if(!open()){d.connected=false;sleep(3000);close();continue;}
                // The sequence is reset, then echo, linefeeds, spaces and headers off, then
                // automatic protocol. ATZ gets a longer wait because the reset takes time.
                for(String init:new String[]{"ATZ","ATE0","ATL0","ATS0","ATH0","ATSP0"}) cmd(init,init.equals("ATZ")?2500:1200);
                // 0100 must return 4100, or the ECU is not answering; the first request may take
                // up to 6 s while the protocol is searched.
                if(!clean(cmd("0100",6000)).contains("4100")){
                    d.status="Carro nao respondeu (ligue a ignicao)";d.connected=false;sleep(3000);close();continue;
                }
                d.connected=true;d.status="OBD2 conectado";
                int miss=0;
                // This loop leaves only through the teardown below, either when run turns false or
                // after too many empty rounds.
                while(true){
                    if(run){
                        boolean any=false;
                        int[] v;
                        // RPM is (A*256+B)/4; {26, 248} gives 6904/4 = 1726.
                        if((v=pid("0C"))!=null&&v.length>=2){d.rpm=(v[0]*256+v[1])/4;any=true;}
                        if((v=pid("0D"))!=null){d.speed=v[0];any=true;}
                        // Temperatures carry a 40 offset: a byte of 130 is 90 °C.
                        if((v=pid("05"))!=null){d.coolant=v[0]-40;any=true;}
                        if((v=pid("0F"))!=null){d.iat=v[0]-40;any=true;}
                        // Integer percent: 128*100/255 = 50.
                        if((v=pid("04"))!=null){d.load=v[0]*100/255;any=true;}
                        if((v=pid("11"))!=null){d.throttle=v[0]*100/255;any=true;}
                        // MAF is (A*256+B)/100 g/s; 500 gives 5.0 g/s, and 5*3600/10878 is about
                        // 1.65 L/h.
                        if((v=pid("10"))!=null&&v.length>=2){double gps=(v[0]*256+v[1])/100.0;d.lph=(float)(gps*3600.0/10878.0);any=true;}  // fluxo MAF -> L/h (gasolina)
                        // "12.6V" becomes 12.6; an unparsable reply leaves the previous voltage.
                        String vv=cmd("ATRV",800).toUpperCase().replace("V","").trim();
                        try{d.volt=Float.parseFloat(vv);}catch(Exception ignored){}
                        d.ts=System.currentTimeMillis();
                        // Any answered PID resets miss; on the sixth round in a row with none,
                        // control falls through to the teardown.
                        if(any){miss=0;continue;}
                        if(++miss<=5)continue;
                    }
                    // After the break the outer loop reconnects if run is still true.
                    d.connected=false;d.status="Conexao perdida, tentando de novo...";close();sleep(2000);break;
                }
            }
        });
        th.setDaemon(true); th.start();
    }
    /**
     * Interrupts are swallowed, so stop's interrupt only cuts a sleep short and the loop then sees
     * run false.
     */
    private void sleep(long ms){try{Thread.sleep(ms);}catch(InterruptedException ignored){}}
    @Override public void stop(){run=false; if(th!=null)th.interrupt(); close(); d.connected=false;d.status="Desconectado";}

    /**
     * Returns codes in reply order without duplicates, or an empty list when no 43 reply arrives.
     */
    @Override public List<String> readDtc(){
        List<String> codes=new ArrayList<>();
        String r=clean(cmd("03",4000));
        int i=r.indexOf("43");                       // resposta do Mode 03
        if(i<0)return codes;
        String h=r.substring(i+2);
        // On CAN a count byte follows the mode byte: "43 02 01 33 04 20" holds two codes. A single
        // CAN frame holds at most two codes, and a line of another protocol has 12 digits after 43.
        try{if(h.length()<=10&&h.length()==2+4*Integer.parseInt(h.substring(0,2),16))h=h.substring(2);}catch(Exception ignored){}
        int k=0;
        while(k+4<=h.length()){                      // cada DTC = 2 bytes; 0000 = nenhum
            // Off CAN each line holds three codes, and each further line starts with 43 again.
            if(k%14==12&&h.startsWith("43",k)){k+=2;continue;}
            String w=h.substring(k,k+4);
            // "0000" is padding that fills the unused code slots.
            if(!w.equals("0000")){
                try{
                    int b1=Integer.parseInt(w.substring(0,2),16), b2=Integer.parseInt(w.substring(2,4),16);
                    // The top two bits pick the letter and the next two bits the first digit. 0x01
                    // 0x33 gives P0133, and 0x04 0x20 gives P0420.
                    char letra="PCBU".charAt((b1>>6)&3);
                    String code=""+letra+((b1>>4)&3)+Integer.toHexString(b1&0xF).toUpperCase()+String.format("%02X",b2);
                    if(!codes.contains(code))codes.add(code);
                }catch(Exception ignored){}
            }
            k+=4;
        }
        return codes;
    }

    @Override public boolean clearDtc(){
        String r=clean(cmd("04",4000));             // Mode 04 = limpar DTCs
        // An empty or failed reply lacks "44", so false is returned.
        return r.contains("44");                    // "44" = confirmacao
    }
}
