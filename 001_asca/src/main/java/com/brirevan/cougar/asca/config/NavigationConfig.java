/*
 * Declares two Spring beans: the Navigation object, which is empty when created, and a container
 * node for the settings menu, which is marked hidden before it is returned.
 */
package com.brirevan.cougar.asca.config;

import com.brirevan.cougar.asca.web.core.navigation.ContainerNode;
import com.brirevan.cougar.asca.web.core.navigation.NavType;
import com.brirevan.cougar.asca.web.core.navigation.Navigation;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class NavigationConfig {

    @Bean
    public Navigation navigation() {
        Navigation nav=new Navigation();
        
        return nav;
    }
    
    @Bean
    public ContainerNode navSettingItems() {
    	ContainerNode node= new ContainerNode(NavType.MENU, "/setting/items", "/","Settings",500);
    	node.setHidden(true);
    	return node;
    }

}
