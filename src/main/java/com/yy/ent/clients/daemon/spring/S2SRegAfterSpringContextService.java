/*
 * Registers the process with the daemon after the Spring root context refreshes. On a refresh
 * event from a context with no parent, it sleeps for delay milliseconds and takes the client from
 * the injected DaemonClientService. It then registers the client, passes readytime to isReady, and
 * logs the outcome. setDaemonClientService must have been called before the event arrives;
 * otherwise the resulting exception is caught and logged like any other failure.
 */
package com.yy.ent.clients.daemon.spring;

import com.yy.ent.clients.daemon.DaemonClient;
import com.yy.ent.clients.daemon.DaemonClientService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class S2SRegAfterSpringContextService implements ApplicationListener<ContextRefreshedEvent> {

	private static Logger logger = LoggerFactory.getLogger(S2SRegAfterSpringContextService.class);
	
	private DaemonClientService daemonClientService;
	/**
	 * Milliseconds slept before registering; the default is 3000.
	 */
	private long delay = 3000;
	/**
	 * Value passed to isReady after registering; the default is 3000.
	 */
	private int readytime = 3000;
	
	public long getDelay() {
		return delay;
	}



	public void setDelay(long delay) {
		this.delay = delay;
	}



	public int getReadytime() {
		return readytime;
	}



	public void setReadytime(int readytime) {
		this.readytime = readytime;
	}



	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
        // Child contexts also publish refresh events to parent listeners. Requiring no parent
        // limits registration to the root context.
        if(event.getApplicationContext().getParent() == null) {//root application context 没有parent，他就是老大.
		        try
				{
					logger.info("start to registed smart daemon");
					Thread.sleep(delay);
					/*
					 * 注册节点到daemon上..
					 * ##########################注册到daemon##########################
					 */
					DaemonClient daemonClient = daemonClientService.getClient();
					daemonClient.registerToDaemon();
					boolean isReady = daemonClient.isReady(readytime);
	
					if (isReady) {
						logger.info("register to daemon finished...");
					} else {
						logger.warn("register to daemon failed...");
					}
				}catch(Throwable e)
				{  
					
					// Catching Throwable keeps any registration failure from propagating out of
					// the Spring event.
					logger.error("register_error", e );
					
				}
        
        }
	}
	



	public void setDaemonClientService(DaemonClientService daemonClientService) {
		this.daemonClientService = daemonClientService;
	}

	

}
