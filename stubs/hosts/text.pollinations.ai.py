"""Stand-in for text.pollinations.ai's OpenAI-style chat (local replacement, not a language model).

POST /chat/completions {"model", "messages": [...]} -> a "chat.completion" object whose reply is
built from the last user message (it repeats the question and counts its characters), so callers
see their own input come back through the real request/response path. Missing messages -> HTTP 400.
"""
import time


def handle(req):
    if req.method != "POST" or req.path.rstrip("/") not in ("/chat/completions", "/openai"):
        return 404, "application/json", {"error": "not found"}
    try:
        body = req.json() or {}
        prompt = [m for m in body["messages"] if m.get("role") == "user"][-1]["content"]
    except (ValueError, KeyError, IndexError, TypeError, AttributeError):
        return 400, "application/json", {"error": "messages with a user message are required"}
    model = body.get("model") or "openai"
    reply = "（本机替身模型 %s，不是真的大模型）你问的是：「%s」，共 %d 个字符。" % (model, prompt, len(prompt))
    return 200, "application/json", {
        "id": "stub-%d" % int(time.time() * 1000), "object": "chat.completion", "created": int(time.time()),
        "model": model,
        "choices": [{"index": 0, "message": {"role": "assistant", "content": reply}, "finish_reason": "stop"}],
        "usage": {"prompt_tokens": len(prompt), "completion_tokens": len(reply), "total_tokens": len(prompt) + len(reply)},
    }
