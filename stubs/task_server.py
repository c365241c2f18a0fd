#!/usr/bin/env python3
"""Stand-in for the task server that runs inside Termux on the phone.

The real server posts to Telegram and VK, which can't be had here; this one keeps the same
protocol for the app's screens: POST /task with {"task": "<name>:<argument>"}, answered by
{"output": "...", "exit_code": N}.

  auto:<command>                  runs the command with bash, HOME set to the stand-in's home
  tg_queue_add|list|publish|del   the Telegram post queue; publishing only marks an entry
  vk_queue_add|list|publish|del   the VK post queue; publishing also assigns a post id

The queues live in <home>/queues.json. <home>/bin/export-chat is linked to ./export-chat, the
stand-in exporter. Start: python3 stubs/task_server.py [--port 8767] [--home stubs/home]
"""
import argparse
import json
import os
import subprocess
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
EMPTY = "очередь пуста"


class Queues:
    def __init__(self, home):
        self.path = os.path.join(home, "queues.json")
        self.lock = threading.Lock()

    def run(self, queue, action, arg):
        with self.lock:
            data = {"tg": [], "vk": [], "next_id": 1, "next_post_id": 1}
            if os.path.exists(self.path):
                with open(self.path, encoding="utf-8") as f:
                    data = json.load(f)
            out, rc = getattr(self, action)(data, data[queue], queue, arg)
            with open(self.path, "w", encoding="utf-8") as f:
                json.dump(data, f, ensure_ascii=False)
            return out, rc

    def add(self, data, entries, queue, arg):
        try:
            post = json.loads(arg)
            text, publish_at = str(post["text"]), int(post["publish_at"])
        except (ValueError, KeyError, TypeError) as e:
            return "нужен JSON с text и publish_at: %s" % e, 1
        entry_id = str(data["next_id"])
        data["next_id"] += 1
        entries.append({"id": entry_id, "status": "pending", "publish_at": publish_at,
                        "text": text, "post_id": None})
        return "Добавлено в очередь: %s" % entry_id, 0

    def list(self, data, entries, queue, arg):
        lines = []
        for e in entries:
            text = " ".join(e["text"].split("\n"))
            when = time.localtime(e["publish_at"])
            if queue == "tg":
                lines.append("%s %s %s %s" % (e["id"], e["status"], time.strftime("%Y-%m-%d %H:%M", when), text))
            else:
                lines.append("%s %s %s at=%d post_id=%s text=%s" % (
                    e["id"], e["status"], time.strftime("%Y-%m-%dT%H:%M", when), e["publish_at"], e["post_id"], text))
        return "\n".join(lines) if lines else EMPTY, 0

    def publish(self, data, entries, queue, arg):
        e = self.find(entries, arg)
        if e is None:
            return "нет записи %s" % arg, 1
        if e["status"] != "pending":
            return "запись %s уже %s" % (arg, e["status"]), 1
        e["status"] = "published"
        if queue == "vk":
            e["post_id"] = data["next_post_id"]
            data["next_post_id"] += 1
            return "Опубликовано: %s, post_id=%s" % (arg, e["post_id"]), 0
        return "Опубликовано: %s" % arg, 0

    def delete(self, data, entries, queue, arg):
        e = self.find(entries, arg)
        if e is None:
            return "нет записи %s" % arg, 1
        entries.remove(e)
        return "Удалено: %s" % arg, 0

    @staticmethod
    def find(entries, entry_id):
        return next((e for e in entries if e["id"] == entry_id), None)


def run_task(task, home, queues):
    name, sep, arg = task.partition(":")
    if name == "auto" and sep:
        env = dict(os.environ, HOME=home)
        p = subprocess.run(["bash", "-c", arg], env=env, cwd=home, stdout=subprocess.PIPE,
                           stderr=subprocess.STDOUT)
        return p.stdout.decode("utf-8", "replace"), p.returncode
    queue, _, action = name.partition("_queue_")
    if queue in ("tg", "vk") and action in ("add", "list", "publish", "del") and sep:
        return queues.run(queue, "delete" if action == "del" else action, arg)
    return "неизвестная задача: %s" % name, 1


def make_handler(home, queues):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            try:
                if self.path != "/task":
                    raise ValueError("нет такого адреса: %s" % self.path)
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
                task = body["task"]
                if not isinstance(task, str):
                    raise ValueError("task должен быть строкой")
            except (ValueError, KeyError, TypeError) as e:
                return self.reply(400, "неверный запрос: %s" % e, 1)
            out, rc = run_task(task, home, queues)
            self.reply(200, out, rc)

        def reply(self, status, output, rc):
            data = json.dumps({"output": output, "exit_code": rc}, ensure_ascii=False).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    return Handler


def main():
    ap = argparse.ArgumentParser(description="Task-server stand-in")
    ap.add_argument("--port", type=int, default=8767)
    ap.add_argument("--home", default=os.path.join(HERE, "home"), help="the Termux home (default: stubs/home)")
    args = ap.parse_args()
    home = os.path.abspath(args.home)
    os.makedirs(os.path.join(home, "bin"), exist_ok=True)
    exporter = os.path.join(home, "bin", "export-chat")
    if not os.path.lexists(exporter):
        os.symlink(os.path.join(HERE, "export-chat"), exporter)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(home, Queues(home)))
    print("task server on 127.0.0.1:%d, home %s" % (args.port, home), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
