(ns slack-logback-appender.core
  (:require [clojure.data.json :as json]
            [clojure.string :as str])
  (:import (ch.qos.logback.core.encoder Encoder)
           (java.net URI)
           (java.net.http HttpClient HttpRequest HttpRequest$BodyPublishers HttpResponse$BodyHandlers)
           (java.nio.charset StandardCharsets)
           (org.slf4j LoggerFactory)
           (syretor SlackLogbackAppender)))

(def ^:private client (HttpClient/newHttpClient))

(defn -init []
  [[] (atom {})])

(defn -setChannel [^SlackLogbackAppender this channel] (swap! (.state this) assoc :channel channel))
(defn -setEmoji [^SlackLogbackAppender this emoji] (swap! (.state this) assoc :emoji emoji))
(defn -setWebhook [^SlackLogbackAppender this webhook] (swap! (.state this) assoc :webhook webhook))
(defn -setUsername [^SlackLogbackAppender this username] (swap! (.state this) assoc :username username))
(defn -setMention [^SlackLogbackAppender this mention] (swap! (.state this) assoc :mention mention))
(defn -setEncoder [^SlackLogbackAppender this encoder] (swap! (.state this) assoc :encoder encoder))

(defn- message-text [mention text]
  (if mention
    (str "<!" (str/replace mention #"^@" "") ">\n" text)
    text))

(defn- post [webhook body]
  (.send client
         (-> (HttpRequest/newBuilder (URI/create webhook))
             (.header "Content-Type" "application/json")
             (.POST (HttpRequest$BodyPublishers/ofString body))
             (.build))
         (HttpResponse$BodyHandlers/ofString)))

(defn -append [^SlackLogbackAppender this event]
  (let [{:keys [channel emoji webhook username mention ^Encoder encoder]} @(.state this)
        text (String. (.encode encoder event) StandardCharsets/UTF_8)
        response (post webhook (json/write-str {:channel channel
                                                :username username
                                                :icon_emoji emoji
                                                :text (message-text mention text)}))]
    (when-not (<= 200 (.statusCode response) 299)
      (.addError this (str "Slack webhook answered " (.statusCode response) ": " (.body response))))))

(defn -main [& words]
  (if words
    (.info (LoggerFactory/getLogger "syretor.SlackLogbackAppender") (str/join " " words))
    (println "Usage: java syretor.SlackLogbackAppender MESSAGE...")))
