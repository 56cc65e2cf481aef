/*
 * Runs one listing through its whole life against the database named by DUNE_DB_URL: it lists
 * three iron ingots at 10.00, browses, buys one unit as the buyer, browses the seller's listings,
 * then cancels the rest.
 */
package com.example.duneess;

import java.math.BigDecimal;
import java.sql.DriverManager;
import java.util.UUID;

// A caller's part: args are the seller's and the buyer's wallet UUIDs; each run leaves no listing behind.
final class ExchangeExample {
    public static void main(String[] args) throws Exception {
        String url=System.getenv().getOrDefault("DUNE_DB_URL","jdbc:postgresql://localhost:5432/test?user=postgres"); UUID seller=UUID.fromString(args[0]), buyer=UUID.fromString(args[1]);
        ExchangeStore store=new ExchangeStore(() -> DriverManager.getConnection(url)); store.initialize();
        store.list(seller,"Seller","north","tools","IRON_INGOT",3,new BigDecimal("10.00"),null,"Iron Ingot");
        System.out.println("Listed: "+store.browse("all","all",null,0));
        // Browse returns newest first, so get(0) is the listing just made; buy throws unless both
        // wallets have balance rows and the buyer holds at least 10.00.
        long id=store.browse("all","all",seller,0).get(0).id(); System.out.println("Bought: "+store.buy(buyer,id));
        System.out.println("Seller's listings: "+store.browse("all","all",seller,0));
        System.out.println("Cancelled: "+store.cancel(seller,id));
    }
}
