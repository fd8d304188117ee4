// Stand-in for the NeptuneLite service's provider handle (the service app that serves the PAX DAL).
package com.pax.neptunelite.serviceinterface;

public class NeptuneLiteProvider {
}
