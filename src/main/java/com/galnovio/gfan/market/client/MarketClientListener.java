package com.galnovio.gfan.market.client;

import com.galnovio.gfan.market.model.BuyLog;
import com.galnovio.gfan.market.model.CardsVerifications;
import com.galnovio.gfan.market.model.Categorys;
import com.galnovio.gfan.market.model.Comments;
import com.galnovio.gfan.market.model.Consume;
import com.galnovio.gfan.market.model.DownloadInfo;
import com.galnovio.gfan.market.model.LoginItem;
import com.galnovio.gfan.market.model.Order;
import com.galnovio.gfan.market.model.ProductDetail;
import com.galnovio.gfan.market.model.Products;
import com.galnovio.gfan.market.model.PurchaseLog;
import com.galnovio.gfan.market.model.TopicItem;
import com.galnovio.gfan.market.model.UpgradeInfo;

import java.util.List;

/**
 * Callbacks from MarketClient. SessionManager keeps one shared client, and only one listener at a
 * time receives them. An implementer must provide every method here, including both
 * clientDidQueryChargeResult overloads.
 */
public interface MarketClientListener {
    /**
     * a request is started
     *
     * @param client
     *            the client
     * @param requestCode
     *            the requestCode
     */
    void clientDidStart(MarketClient client, int requestCode);

    /**
     * submit registration action successfully.
     *
     * @param client
     *            the client
     * @param result
     *            the result.
     */
    void clientDidRegistered(MarketClient client, int result);

    /**
     * submit login action successfully.
     *
     * @param client
     *            the client
     * @param result
     *            the result.
     *
     */
    void clientDidLogin(MarketClient client, LoginItem result);

    /**
     * authentication is required.
     *
     * @param client
     *            the client
     */
    void clientDidRequireAuthentication(MarketClient client);

    /**
     * some error occurs during processing the request.
     *
     * @param client
     *            the client
     * @param requestCode
     *            the requestCode
     * @param statusCode
     *            the statusCode
     * @param message
     *            the message
     */
    void clientDidFailWithError(MarketClient client, int requestCode,
            int statusCode, String message);

    /**
     * get category successfully.
     *
     * @param client
     *            the client
     * @param result
     *            the result
     */
    void clientDidGetCategory(MarketClient client, Categorys result);

    /**
     * get product list successfully.
     *
     * @param client
     *            the client
     * @param result
     *            the result
     * @param requestCode
     *            the requestCode
     */
    void clientDidGetProducts(MarketClient client, Products result, int requestCode);

    /**
     * get recommend products successfully
     *
     * @param client
     *            the client
     * @param result
     *            the result
     */
    void clientDidGetRecommendProducts(MarketClient client, Products result);

    /**
     * a request is done successfully.
     *
     * @param client
     *            the client
     * @param requestCode
     *            the requestCode
     */
    void clientDoneSuccess(MarketClient client, int requestCode);

    /**
     * get comments successfully.
     *
     * @param client
     *            the client
     * @param result
     *            the result
     */
    void clientDidGetComments(MarketClient client, Comments result);

    /**
     * get the download url
     *
     * @param client
     *            the client
     * @param result
     *            the result
     */
    void clientGetDownloadUrl(MarketClient client, DownloadInfo result);

    /**
     * get current user's rating to specific product
     *
     * @param client
     *            the client
     * @param rating
     *            the rating
     */
    void clientGetMyRating(MarketClient client, int rating);

    /**
     * get product detail successfully.
     *
     * @param client
     *            the client
     * @param product
     *            the product
     */
    void clientGetProductDetail(MarketClient client, ProductDetail product);

    /**
     * there is no need for update
     *
     * @param client
     *            the client
     */
    void clientNoNeedUpdate(MarketClient client, int requestCode);

    /**
     * there is no enough credit for the user to buy
     *
     * @param client
     *            the client
     * @param credit
     *            the credit
     */
    void clientNoEnoughCredit(MarketClient client, int credit);

    /**
     * Receives a list of UpgradeInfo from an upgrade check.
     */
    void clientCheckUpgrade(MarketClient client, List<UpgradeInfo> result);

    /**
     * Receives the Consume summary for a user.
     */
    void clientGetConsumeSum(MarketClient client, Consume consume);

    /**
     * Receives the list of BuyLog entries from a buy-log sync.
     */
    void clientSyncBuyLog(MarketClient client, List<BuyLog> buyLogList);

    /**
     * Receives the CardsVerifications result of a card-info sync.
     */
    void clientDidSyncCardInfo(MarketClient client, CardsVerifications cards);

    /**
     * Receives the list of PurchaseLog entries for a consume-detail request.
     */
    void clientDidGetConsumeDetail(MarketClient marketClient, List<PurchaseLog> purchaselogList);
    
    /**
     * Receives a url string as the result of a charge.
     */
    void clientDidCharge(MarketClient marketClient, String url);
    
    /**
     * This overload carries an int result. The next one carries a list of Order, and Java selects
     * between them by argument type.
     */
    void clientDidQueryChargeResult(MarketClient marketClient, int result);
    
    void clientDidQueryChargeResult(MarketClient marketClient, List<Order> orderList);
    
    /**
     * Receives the list of TopicItem entries.
     */
    void clientDidGetTopic(MarketClient marketClient, List<TopicItem> topicItemList);
}
